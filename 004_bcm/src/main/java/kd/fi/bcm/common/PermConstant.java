package kd.fi.bcm.common;

/**
 * 定义系统权限常量
 *
 */
public final class PermConstant {

    /**
     * 变更权限
     */
    public static final String IS_HASCHANGE_PERM = "4715a0df000000ac";

    /**
     * 查询权限
     */
    public static final String IS_HASQUERY_PERM = "47150e89000000ac";

}

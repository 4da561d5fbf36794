/*
 * Gathers permission item identifiers as opaque strings, one per operation named in its comment;
 * PowerUserServiceHelper passes POWER_USER to the platform permission check.
 */
package kd.fi.bcm.business.permission.power;

public class PermItemConstant {

    /**
     * Each value is used verbatim as an item id, so changing one points the check at a different
     * item.
     */
    public static final String POWER_USER = "1N6H4LRJFOOY"; //管理员

    public static final String CALCULATE = "4730fc9f000025ae"; // 计算

    public static final String MERGE = "13X5UC=DY6XF"; // 合并

    public static final String QUERY = "47150e89000000ac"; // 查询

    public static final String EXPORT = "1G2FW/G3YIL8"; // 导出
    
    public static final String SAVE = "4715a0df000000ac"; // 保存

    public static final String COMMIT = "804f6478000000ac"; // 提交

    public static final String RATIFY = "1EX8IUT5VXDK"; // 批准

    public static final String AUDIT = "47162f66000000ac"; // 审核

    public static final String CASEEDIT = "0AQ3YJ2LET+U"; // 编辑
    
    public static final String ENABLE = "4730fc5d000000ac"; // 启用
    
    public static final String DISABLE = "47160c2b000000ac"; // 禁用
}

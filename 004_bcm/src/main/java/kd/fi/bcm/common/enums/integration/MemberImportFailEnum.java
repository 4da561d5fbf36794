/*
 * Maps short numeric string codes for member-mapping import failures to localized messages.
 * Callers keep the code, and getName(String) turns it back into display text by scanning the
 * constants.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 成员映射导入失败明细
 */
public enum MemberImportFailEnum {

    Alreadyexists("10", new MultiLangEnumBridge("已存在相同的成员映射。", "MemberImportFailEnum_0", "fi-bcm-common")),
    membernotexist("20", new MultiLangEnumBridge("导入数据存在维度成员为空或系统不存在。", "MemberImportFailEnum_1", "fi-bcm-common")),
    notexists("30", new MultiLangEnumBridge("数据不存在", "MemberImportFailEnum_2", "fi-bcm-common")),
    dataerror("40", new MultiLangEnumBridge("请检查数据", "MemberImportFailEnum_3", "fi-bcm-common")),
    repeat("50", new MultiLangEnumBridge("数据有重复的目标成员设置", "MemberImportFailEnum_4", "fi-bcm-common")),;

    private String code;
    private MultiLangEnumBridge bridge = null;

    MemberImportFailEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Does a linear scan with exact, case-sensitive String.equals. It returns null both for a null
     * code and for a code no constant carries, such as "60".
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        } else {
            MemberImportFailEnum[] enums = values();
            for (MemberImportFailEnum se : enums) {
                if (code.equals(se.getCode())) {
                    return se.getName();
                }
            }
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is fetched through the bridge on every call, not cached in the constant.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }
}

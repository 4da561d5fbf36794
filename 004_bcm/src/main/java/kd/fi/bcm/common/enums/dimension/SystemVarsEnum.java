/*
 * Defines the system variables that can take the place of a dimension member, each with an id, a
 * number such as "$Cur" and a display name. The static checks recognize a variable by id or by
 * number but never count PR_NONE as one.
 */
package kd.fi.bcm.common.enums.dimension;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum SystemVarsEnum {
    PR_NONE("10","PR_NONE", new MultiLangEnumBridge("空", "SystemVarsEnum_1", "fi-bcm-common")),
    CURRENT("30", "$Cur", new MultiLangEnumBridge("当前成员", "SystemVarsEnum_2", "fi-bcm-common")),
    /**
     * RELATE_ENTITY uses its own resource key, SystemVarsEnum_3.
     */
    RELATE_ENTITY("31", "$ECur", new MultiLangEnumBridge("关联组织", "SystemVarsEnum_3", "fi-bcm-common"));

    private String id;
    private String number;
    private MultiLangEnumBridge bridge;

    private SystemVarsEnum(String id,String number, MultiLangEnumBridge bridge) {
        this.id=id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId(){
        return this.id;
    }
    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static boolean isDimVars(String pid) {
        for (SystemVarsEnum val : SystemVarsEnum.values()) {
            // Calling equals on the stored id keeps a null pid from throwing: isDimVars("30") is
            // true, while isDimVars("10") and isDimVars(null) are false.
            if(val.getId().equals(pid) && val != PR_NONE ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDimVarsByNumber(String number) {
        return getDimVarsByNumber(number) != null;
    }

    public static SystemVarsEnum getDimVarsByNumber(String number) {
        for (SystemVarsEnum val : SystemVarsEnum.values()) {
            // Likewise, "$ECur" returns RELATE_ENTITY, while "PR_NONE" and null return null.
            if(val.getNumber().equals(number) && val != PR_NONE) {
                return val;
            }
        }
        return null;
    }

    public static List<String> getReportVars(){
        // Builds a new list on each call holding only "$Cur", so callers may change it without
        // affecting later calls.
        return Lists.newArrayList(CURRENT.getNumber());
    }

}

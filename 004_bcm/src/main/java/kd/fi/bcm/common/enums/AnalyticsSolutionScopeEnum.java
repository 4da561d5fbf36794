/*
 * Lists who can see an analysis solution (all users, only the creator, or holders of a permission
 * class), keyed 0 to 2, with localized names.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析方案适用范围
 */
public enum AnalyticsSolutionScopeEnum {
    ALL("所有人可见", 0), ONESELF("仅创建人可见", 1), PERM_CLASS("按权限类可见", 2);

    private String name;
    private int key;

    private AnalyticsSolutionScopeEnum(String name, int key) {
        this.name = name;
        this.key = key;
    }


    /**
     * Returns a new set of the keys as strings, {"0", "2"}; the creator-only key 1 is left out.
     */
    public static Set<String> getScopValues() {
        return Sets.newHashSet(ALL.getKey() + "", PERM_CLASS.getKey() + "");
    }


    public int getKey() {
        return key;
    }

    /**
     * Returns an empty string rather than throwing when no constant has the key, for example 3.
     */
    public static String getNameByKey(int key) {
        AnalyticsSolutionScopeEnum[] scopeEnums = AnalyticsSolutionScopeEnum.values();
        for (AnalyticsSolutionScopeEnum scopeEnum : scopeEnums) {
            if (scopeEnum.getKey() == key) {
                return scopeEnum.getName();
            }
        }
        return "";

    }

    public String getName() {
        // Loads the localized text by key on each call; the name given to the constructor is used
        // only for an unmatched key, which no constant has.
        switch (key) {
            case 0:
                return ResManager.loadKDString("所有人可见", "AnalyticsSolutionScopeEnum_1", "fi-bcm-common", new Object[0]);
            case 1:
                return ResManager.loadKDString("仅创建人可见", "AnalyticsSolutionScopeEnum_2", "fi-bcm-common", new Object[0]);
            case 2:
                return ResManager.loadKDString("按权限类可见", "AnalyticsSolutionScopeEnum_3", "fi-bcm-common", new Object[0]);
            default:
                return this.name;
        }
    }

}

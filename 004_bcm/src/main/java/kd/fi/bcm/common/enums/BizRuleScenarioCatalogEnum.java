/*
 * Defines a two-node tree of scenario categories, a root and an admin-only child, shaped like the
 * process catalog with name, number, parent number and level. Here Root starts at level 1 and
 * Admin sits at level 2. Static helpers collect the numbers as a set or an ordered list and
 * resolve a constant by number.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 业务规则分类-业务场景
 */
public enum BizRuleScenarioCatalogEnum {
    Root(ResManager.loadKDString("全部", "BizRuleScenarioCatalogEnum_1", "fi-bcm-common"), "root", null, 1),
    Admin(ResManager.loadKDString("管理员专用", "BizRuleScenarioCatalogEnum_2", "fi-bcm-common"), "admin", "root", 2);

    private String name;
    private String number;
    private String parent;
    private int level;

    private BizRuleScenarioCatalogEnum(String name, String number, String parent, int level) {
        this.name = name;
        this.number = number;
        this.parent = parent;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Calls values() twice, each returning a fresh array, first to size the set and then to fill
     * it with "root" and "admin".
     */
    public static Set<String> getNumberSet() {
        Set<String> set = new HashSet<String>(BizRuleScenarioCatalogEnum.values().length);
        for (BizRuleScenarioCatalogEnum bizRuleCatalogEnum : BizRuleScenarioCatalogEnum.values()) {
            set.add(bizRuleCatalogEnum.getNumber());
        }
        return set;
    }

    /**
     * Matches "root" or "admin" exactly; any other value, including null or "Admin", throws
     * KDBizException with the input formatted into its message.
     */
    public static BizRuleScenarioCatalogEnum getBizRuleCatalogEnumByNumber(String number) {
        for (BizRuleScenarioCatalogEnum bizRuleCatalogEnum : BizRuleScenarioCatalogEnum.values()) {
            if (bizRuleCatalogEnum.getNumber().equals(number)) {
                return bizRuleCatalogEnum;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("错误的业务规则过程分类编码：%s", "BizRuleScenarioCatalogEnum_3","fi-bcm-common"), number));
    }

    public static List<String> getAllBizRuleProcessCatalogNumber() {
        List<String> list = new ArrayList<String>(BizRuleScenarioCatalogEnum.values().length);
        for (BizRuleScenarioCatalogEnum bizRuleCatalogEnum : BizRuleScenarioCatalogEnum.values()) {
            list.add(bizRuleCatalogEnum.getNumber());
        }
        return list;
    }

}

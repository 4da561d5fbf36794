/*
 * Describes a fixed tree of business rule process categories: each constant has a localized name,
 * a unique number, its parent's number and a depth, with Root at level 0 and no parent. The tree
 * is held only in those strings, so children are found by matching parent against number rather
 * than by references. Static helpers give every number as a set or as an ordered list, and resolve
 * a constant by number, throwing on unknown input.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 业务规则过程分类
 */
public enum BizRuleCatalogEnum {
    /**
     * The names are loaded through ResManager while the class initializes, so they stay in the
     * language in force then. Each level is its parent's level plus one: PC under CC is 2, IRpt
     * under PC is 3, and SEICA under SEJE is 4.
     */
    Root(ResManager.loadKDString("全部", "BizRuleCatalogEnum_0", "fi-bcm-common"), "root", null, 0),
    Normal(ResManager.loadKDString("通用", "BizRuleCatalogEnum_1", "fi-bcm-common"), "Normal", "root", 1),
    BFLY(ResManager.loadKDString("年结", "BizRuleCatalogEnum_2", "fi-bcm-common"), "BFLY", "root", 1),
    CC(ResManager.loadKDString("合并贡献", "BizRuleCatalogEnum_3", "fi-bcm-common"), "CC", "root", 1),
    PC(ResManager.loadKDString("比例合并", "BizRuleCatalogEnum_4", "fi-bcm-common"), "PC", "CC", 2),
    IRpt(ResManager.loadKDString("个别报表", "BizRuleCatalogEnum_5", "fi-bcm-common"), "IRpt", "PC", 3),
    Tra(ResManager.loadKDString("折算", "BizRuleCatalogEnum_6", "fi-bcm-common"), "Tra", "PC", 3),
    CS(ResManager.loadKDString("合并报表", "BizRuleCatalogEnum_7", "fi-bcm-common"), "CS", "PC", 3),
    EJE(ResManager.loadKDString("抵销", "BizRuleCatalogEnum_8", "fi-bcm-common"), "EJE", "CC", 2),
    EICA(ResManager.loadKDString("往来类", "BizRuleCatalogEnum_9", "fi-bcm-common"), "EICA", "EJE", 3),
    EIT(ResManager.loadKDString("交易类", "BizRuleCatalogEnum_10", "fi-bcm-common"), "EIT", "EJE", 3),
    EOE(ResManager.loadKDString("投资类", "BizRuleCatalogEnum_11", "fi-bcm-common"), "EOE", "EJE", 3),
    ECF(ResManager.loadKDString("现金流类", "BizRuleCatalogEnum_12", "fi-bcm-common"), "ECF", "EJE", 3),
    EOther(ResManager.loadKDString("其他", "BizRuleCatalogEnum_13", "fi-bcm-common"), "EOther", "EJE", 3),
    ADJ(ResManager.loadKDString("调整", "BizRuleCatalogEnum_14", "fi-bcm-common"), "ADJ", "CC", 2),
    CT(ResManager.loadKDString("合并汇总", "BizRuleCatalogEnum_15", "fi-bcm-common"), "CT", "root", 1),
    CSTE(ResManager.loadKDString("合并录入", "BizRuleCatalogEnum_16", "fi-bcm-common"), "CSTE", "CT", 2),
    SIRpt(ResManager.loadKDString("报表汇总", "BizRuleCatalogEnum_17", "fi-bcm-common"), "SIRpt", "CT", 2),
    ADJT(ResManager.loadKDString("调整汇总", "BizRuleCatalogEnum_18", "fi-bcm-common"), "ADJT", "CT", 2),
    SADJ(ResManager.loadKDString("子公司调整", "BizRuleCatalogEnum_19", "fi-bcm-common"), "SADJ", "ADJT", 3),
    DADJ(ResManager.loadKDString("合并单元调整", "BizRuleCatalogEnum_20", "fi-bcm-common"), "DADJ", "ADJT", 3),
    EJET(ResManager.loadKDString("抵销汇总", "BizRuleCatalogEnum_21", "fi-bcm-common"), "EJET", "CT", 2),
    SEJE(ResManager.loadKDString("子公司抵销", "BizRuleCatalogEnum_22", "fi-bcm-common"), "SEJE", "EJET", 3),
    SEICA(ResManager.loadKDString("抵销汇总", "BizRuleCatalogEnum_21", "fi-bcm-common"), "SEICA", "SEJE", 4),
    SEIT(ResManager.loadKDString("交易类", "BizRuleCatalogEnum_10", "fi-bcm-common"), "SEIT", "SEJE", 4),
    SEOE(ResManager.loadKDString("投资类", "BizRuleCatalogEnum_11", "fi-bcm-common"), "SEOE", "SEJE", 4),
    SECF(ResManager.loadKDString("现金流类", "BizRuleCatalogEnum_12", "fi-bcm-common"), "SECF", "SEJE", 4),
    SEOther(ResManager.loadKDString("其他", "BizRuleCatalogEnum_13", "fi-bcm-common"), "SEOther", "SEJE", 4),
    DEJE(ResManager.loadKDString("合并单元抵销", "BizRuleCatalogEnum_23", "fi-bcm-common"), "DEJE", "EJET", 3);

    private String name;
    private String number;
    /**
     * Number of the parent entry; null only for Root.
     */
    private String parent;
    private int level;

    private BizRuleCatalogEnum(String name, String number, String parent, int level) {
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
     * Sized to the constant count; because the numbers are distinct, the set holds one entry per
     * constant.
     */
    public static Set<String> getNumberSet() {
        BizRuleCatalogEnum[] es = BizRuleCatalogEnum.class.getEnumConstants();
        Set<String> set = new HashSet<String>(es.length);
        for (BizRuleCatalogEnum bizRuleCatalogEnum : es) {
            set.add(bizRuleCatalogEnum.getNumber());
        }
        return set;
    }

    /**
     * Exact, case-sensitive match on number. A null or unknown number, such as "cc" instead of
     * "CC", raises KDBizException with a localized message formatted with that input, rather than
     * returning null.
     */
    public static BizRuleCatalogEnum getBizRuleCatalogEnumByNumber(String number) {
        for (BizRuleCatalogEnum bizRuleCatalogEnum : BizRuleCatalogEnum.values()) {
            if (bizRuleCatalogEnum.getNumber().equals(number)) {
                return bizRuleCatalogEnum;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("错误的业务规则过程分类编码：%s", "BizRuleCatalogEnum_24", "fi-bcm-common"), number));
    }

    /**
     * Unlike getNumberSet, keeps declaration order, beginning with "root" and then "Normal".
     */
    public static List<String> getAllBizRuleProcessCatalogNumber() {
        BizRuleCatalogEnum[] es = BizRuleCatalogEnum.class.getEnumConstants();
        List<String> list = new ArrayList<String>(es.length);
        for (BizRuleCatalogEnum bizRuleCatalogEnum : es) {
            list.add(bizRuleCatalogEnum.getNumber());
        }
        return list;
    }

}

/*
 * Describes a fixed tree of template catalogs: work paper catalogs under a root, and
 * entry-template catalogs for general, internal trade and equity elimination entries. Each
 * constant records its number, a dotted long number path, its parent's number, a level, a catalog
 * type code taken from TemplateCatalogTypeEnum, a sequence and a leaf flag; the entry catalogs
 * also carry a template type. Static helpers pick constants by type code or by number.
 * getInnerTemplateCatalogIds queries the bcm_papertemplatecatalog table for one model's stored
 * catalogs under the internal trade path.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板分类枚举，包括工作底稿分类和分录分类
 *
 */
public enum TemplateCatalogEnum {
    /**
     * Children name their parent by number, while longnumber joins numbers with dots starting from
     * root; for example, INVEST_WP has parent calculationWP and long number
     * root.calculationWP.investWP.
     */
    ROOT("root", "root", "模板分类", "TemplateCatalogEnum_0","0", 0, TemplateCatalogTypeEnum.TEMPLATECATALOG.getType(), 1, false),
    MERGE_WP("mergeWP", "root.mergeWP", "合并工作底稿", "TemplateCatalogEnum_1","root", 1, TemplateCatalogTypeEnum.WPCATALOG.getType(), 1, true),
    CALCULATION_WP("calculationWP", "root.calculationWP", "计算过程工作底稿", "TemplateCatalogEnum_2","root", 1, TemplateCatalogTypeEnum.WPCATALOG.getType(), 2, false),
    INVEST_WP("investWP", "root.calculationWP.investWP", "权益抵销过程底稿", "TemplateCatalogEnum_3","calculationWP", 2, TemplateCatalogTypeEnum.WPCATALOG.getType(), 1, true),
    ADJUST_WP("adjustWP", "root.calculationWP.adjustWP", "调整分录模板底稿", "TemplateCatalogEnum_4","calculationWP", 2, TemplateCatalogTypeEnum.WPCATALOG.getType(), 2, true),
    RULE_WP("ruleWP", "root.calculationWP.ruleWP", "规则计算过程底稿", "TemplateCatalogEnum_5","calculationWP", 2, TemplateCatalogTypeEnum.WPCATALOG.getType(), 3, true),
    // 分录模板
    PRTADJUST("RptAdjust","root.RptAdjust","通用分录", "TemplateCatalogEnum_6","root", 2, TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType(), 3, true, "3"),
    INNERTRADE("InnerTrade", "root.InnerTrade", "内部交易抵销", "TemplateCatalogEnum_7", "root", 2, TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType(), 2, true, "2"),
    INVELIM("InvElim", "root.InvElim", "权益抵销", "TemplateCatalogEnum_8", "root", 2, TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType(), 1, true, "1"),

    ;

    private String number;
    private String longnumber;
    private int level;
    private String name;
    private String resourceId;
    private String parent;
    private char type;
    private int seq;
    private boolean isleaf;
    private String templatetype;

    /**
     * Used by ROOT and the work paper constants; it leaves templatetype null, so getTemplatetype
     * returns null for them.
     */
    TemplateCatalogEnum(String number, String longnumber, String name, String resourceId, String parent,  int level, char type, int seq, boolean isleaf) {
        this.number = number;
        this.name = name;
        this.resourceId = resourceId;
        this.longnumber = longnumber;
        this.parent = parent;
        this.level = level;
        this.type = type;
        this.seq = seq;
        this.isleaf = isleaf;
    }

    /**
     * Used by the three entry catalogs, whose template type codes equal their seq values: INVELIM
     * 1, INNERTRADE 2, PRTADJUST 3.
     */
    TemplateCatalogEnum(String number, String longnumber, String name, String resourceId, String parent, int level, char type, int seq, boolean isleaf, String templatetype) {
        this.number = number;
        this.name = name;
        this.resourceId = resourceId;
        this.longnumber = longnumber;
        this.parent = parent;
        this.level = level;
        this.type = type;
        this.seq = seq;
        this.isleaf = isleaf;
        this.templatetype = templatetype;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Loads the text on each call, with resourceId as the key and the stored name as the default,
     * while getName returns the stored text unchanged.
     */
    public String getLocaleName() {
        return ResManager.loadKDString(name, resourceId, "fi-bcm-common", new Object[0]);
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public char getType() {
        return type;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    /**
     * 获取工作底稿分类
     */
    public static List<TemplateCatalogEnum> getWorkPaperCatalog() {
        // Keeps constants whose type code equals WPCATALOG's '1', giving MERGE_WP, CALCULATION_WP,
        // INVEST_WP, ADJUST_WP and RULE_WP in declaration order in a new list.
        List<TemplateCatalogEnum> result = new ArrayList<>();
        for (TemplateCatalogEnum typeEnum : values()) {
            if (typeEnum.getType() == TemplateCatalogTypeEnum.WPCATALOG.getType()) {
                result.add(typeEnum);
            }
        }
        return result;
    }
    /**
     * 获取分录分类
     */
    public static List<TemplateCatalogEnum> getPaperCatalog() {
        // Same scan for PAPERTEMPLATELOG's '4', giving PRTADJUST, INNERTRADE and INVELIM.
        List<TemplateCatalogEnum> result = new ArrayList<>();
        for (TemplateCatalogEnum typeEnum : values()) {
            if (typeEnum.getType() == TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType()) {
                result.add(typeEnum);
            }
        }
        return result;
    }
    public static String getNameByNumber(String number){
        // Matches the number exactly and case-sensitively: "InnerTrade" gives its stored name,
        // while "innertrade" or null gives null.
        Optional<String> first = Arrays.stream(TemplateCatalogEnum.values()).filter(e-> Objects.equals(e.getNumber(),number)).map(TemplateCatalogEnum::getName).findFirst();
        return first.orElse(null);
    }

    public static Set<Long> getInnerTemplateCatalogIds(long modelId){
        // Rows must belong to modelId, have the entry catalog type code and have a long number
        // starting with root.InnerTrade. The returned set holds their ids and is empty when no row
        // matches.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(TemplateCatalogTypeEnum.getPaperTemplateCatalogFilter());
        qFilter.and("longnumber", "like", INNERTRADE.longnumber + "%");
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_papertemplatecatalog", "id,name", qFilter.toArray());
        return collection.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }
}

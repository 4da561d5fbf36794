/*
 * Lists catalog type codes, each a single char from '0' to '5' with a localized label, and builds
 * query filters on the catalogtype column from them. TemplateCatalogEnum reads these codes for its
 * constants and uses the entry catalog filter in its database query.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * 模板分类类型枚举
 * @see TemplateCatalogEnum
 */
public enum TemplateCatalogTypeEnum {
//    @formatter:off
    TEMPLATECATALOG(new MultiLangEnumBridge("报表模板分类","TemplateCatalogTypeEnum_0","fi-bcm-common"), '0'),
    WPCATALOG(new MultiLangEnumBridge("工作底稿模板分类", "TemplateCatalogTypeEnum_1","fi-bcm-common"), '1'),
    INVCATALOG(new MultiLangEnumBridge("权益抵消模板分类", "TemplateCatalogTypeEnum_2","fi-bcm-common"), '2'),
    ADJCATALOG(new MultiLangEnumBridge("调整抵消分录分类", "TemplateCatalogTypeEnum_3","fi-bcm-common"), '3'),
    PAPERTEMPLATELOG(new MultiLangEnumBridge("抵消底稿模板分类", "TemplateCatalogTypeEnum_4","fi-bcm-common"), '4'),
    CHANGECASELOG(new MultiLangEnumBridge("方案分类","TemplateCatalogTypeEnum_5","fi-bcm-common"), '5');
//    @formatter:on

    private char type;

    private String name;

    private MultiLangEnumBridge bridge;

    TemplateCatalogTypeEnum(MultiLangEnumBridge bridge, char type) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public char getType() {
        return type;
    }

    /**
     * 获取排除其他分类类型（保留根节点）的查询过滤条件
     * 
     * @return 数据过滤条件
     */
    public static QFilter getTemplateCalcog() {
        // Turns every code except TEMPLATECATALOG's into a one-character string. Rows with
        // catalogtype "1" to "5" are then excluded unless their parent.id is 0, which keeps root
        // rows of any type.
        QFilter filter = new QFilter("catalogtype", "not in",
                Arrays.stream(values()).filter(p -> p != TEMPLATECATALOG).map(p -> p.getType() + "").collect(Collectors.toList()));
        filter = filter.or("parent.id", "=", 0);
        return filter;
    }
    
    public static List<String> getNoTemplateCalcog() {
       // Returns the same excluded list as getTemplateCalcog, "1" through "5", without building a
       // filter.
       return Arrays.stream(values()).filter(p -> p != TEMPLATECATALOG).map(p -> p.getType() + "").collect(Collectors.toList()); 
    }
    
    /**
     * 获取报表模板分类过滤条件
     * 
     * @return 数据过滤条件
     */
    public static QFilter getTemplateCalcogFilter() {
        // Matches catalogtype '0', or any row whose parent.id is 0.
        QFilter filter = new QFilter("catalogtype", "=", TEMPLATECATALOG.getType());
        filter = filter.or("parent.id", "=", 0);
        return filter;
    }

    /**
     * 获取分录分类的过滤条件
     */
    public static QFilter getPaperTemplateCatalogFilter(){
        // Matches only catalogtype "4"; TemplateCatalogEnum.getInnerTemplateCatalogIds combines it
        // with its other conditions using AND.
        QFilter filter = new QFilter("catalogtype","=",PAPERTEMPLATELOG.getType()+"");
        return filter;
    }

}

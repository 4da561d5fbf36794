/*
 * Defines the fields an adjustment scheme template controls, and each carries a field number, a
 * visibility flag and a localized caption. It builds list-view metadata from them. getListColumn
 * and getListField produce matching columns and fields keyed by the same number, but only for the
 * visible constants, while getNumbers returns the numbers of all of them.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.list.ListColumn;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 调整方案模版控制枚举类
 *
 */
public enum AdjustTemplateControlEnum {
    /**
     * 业务类型
     */
    BUSSINESS_TYPE("bussnesstype",true, new MultiLangEnumBridge("业务类型",
        "AdjustTemplateControlEnum_1", "fi-bcm-common")),

    /**
     * 执行顺序
     */
    EXECUTEORDER("executeorder",true, new MultiLangEnumBridge("执行顺序",
        "AdjustTemplateControlEnum_2", "fi-bcm-common")),

    /**
     * 平衡类型
     */
    BALANCE_TYPE("balancetype",true, new MultiLangEnumBridge("平衡类型",
        "AdjustTemplateControlEnum_3", "fi-bcm-common")),

    /**
     * 联动生成方式
     */
    LINK_CREATE_TYPE("linkcreatetype",false, new MultiLangEnumBridge("联动生成方式",
        "AdjustTemplateControlEnum_4", "fi-bcm-common")),

    /**
     * 分录类型
     */
    JOURNAL_TYPE("journaltype",false, new MultiLangEnumBridge("分录类型",
        "AdjustTemplateControlEnum_5", "fi-bcm-common")),
    /**
     * 是否多币别
     */
    MULTIPLECURRENCY("multiplecurrency",false, new MultiLangEnumBridge("是否多币别",
        "AdjustTemplateControlEnum_6", "fi-bcm-common"));

    private String number;

    /**
     * Only business type, execute order and balance type are visible. The other three are left out
     * of the generated list columns and fields.
     */
    private boolean isVisible;

    private MultiLangEnumBridge name;

    private AdjustTemplateControlEnum(String number,boolean isVisible, MultiLangEnumBridge name){
        this.number = number;
        this.isVisible = isVisible;
        this.name = name;
    }

    public String getNumber () {
        return number;
    }

    public boolean isVisible () {
        return isVisible;
    }

    public String getName () {
        return name.loadKDString();
    }

    /**
     * Each column uses the number as its key, field name and list field key, so it lines up with
     * the ListField of the same number from getListField. The caption is resolved in the language
     * current when this method runs.
     */
    public static List<ListColumn> getListColumn(){
        return Arrays.stream(AdjustTemplateControlEnum.values()).filter(e->e.isVisible).map(e->{
            ListColumn listColumn = new ListColumn();
            listColumn.setKey(e.number);
            listColumn.setCaption(new LocaleString(e.getName()));
            listColumn.setFieldName(e.number);
            listColumn.setListFieldKey(e.number);
            listColumn.setVisible(11);
            return listColumn;
        }).collect(Collectors.toList());
    }

    public static List<ListField> getListField(){
        return Arrays.stream(AdjustTemplateControlEnum.values()).filter(e->e.isVisible).map(e->{
            ListField listField=new ListField(e.number);
            listField.setListFieldKey(e.number);
            listField.setFieldName(e.number);
            // The field's property is a bare simple property named after the number, with no other
            // settings made here.
            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName(e.number);
            listField.setFieldProp(sourceSimpleProperty);
            return listField;
        }).collect(Collectors.toList());
    }

    /**
     * Includes the hidden constants too, giving six numbers in declaration order.
     */
    public static List<String> getNumbers(){
        return Arrays.stream(AdjustTemplateControlEnum.values()).map(e->e.number).collect(Collectors.toList());
    }

}

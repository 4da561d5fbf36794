package kd.fi.bcm.common;

/**
 * 多级F7单选和多选转换涉及到的业务常量类, 与AbstractMultipleF7Plugin子类搭配使用
 * 存放多选多级F7参数配置常量
 */
public class MultipleMemberF7Constant {

    /**
     * 模板多级F7是否显示附件汇率表参数配置字段
     */
    public static final String ISFILTER_RATESCHEME = "isFilterRateScheme";

    /**
     * 多选时是否展示树形视角范围
     */
    public static final String IS_VISIBLE_RANGE = "IS_VISIBLE_RANGE";

    /**
     * 多选时是否展示自定义属性参照
     */
    public static final String IS_VISIBLE_CUSTOM_PROPERTY = "IS_VISIBLE_CUSTOM_PROPERTY";

    /**
     * 多选过程中用以保存已经选过的成员名称
     */
    public static final String SELECTED_MEMBER_NUMBER = "SELECTED_MEMBER_NUMBER";
}

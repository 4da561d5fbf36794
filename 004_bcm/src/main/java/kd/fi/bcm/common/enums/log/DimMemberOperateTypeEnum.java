/*
 * Defines the operation types that are recorded when dimension members are created, moved, shared,
 * deleted or edited, each with a fixed string code and a localized display label. Every constant
 * pairs its code with a MultiLangEnumBridge holding a default Chinese text, a resource key and the
 * resource project "fi-bcm-common". getValue returns the code as is, while getName resolves the
 * label through the bridge at each call. The two static helpers turn a field-level edit code or
 * label into its import or shared-member variant, by prefixing it when the general operation is
 * IMPORT_EDIT or SHARE_EDIT.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Constants fall into plain operations, field-level edits with an edit_ code, and import_ and
 * share_ variants of many of those edits; the order of declaration fixes ordinal() and values()
 * and is not tied to the numbering of the resource keys.
 */
public enum DimMemberOperateTypeEnum {
    /**
     * 新增
     */
    NEW("new", new MultiLangEnumBridge("新增", "DimMemberOperateTypeEnum_0", "fi-bcm-common")),
    /**
     * 集成新增
     */
    INTEGRATION_NEW("integration_new", new MultiLangEnumBridge("集成新增", "DimMemberOperateTypeEnum_2", "fi-bcm-common")),
    /**
     * 新增下级
     */
    NEW_NEXT_LEVEL("new_next_level", new MultiLangEnumBridge("新增下级", "DimMemberOperateTypeEnum_3", "fi-bcm-common")),
    /**
     * 新增平级
     */
    NEW_SAME_LEVEL("new_same_level", new MultiLangEnumBridge("新增平级", "DimMemberOperateTypeEnum_4", "fi-bcm-common")),
    /**
     * 系统引入
     */
    SYSTEM_IMPORT("system_import",new MultiLangEnumBridge("系统引入", "DimMemberOperateTypeEnum_1", "fi-bcm-common")),
    /**
     * Records members brought in by master data synchronization; its resource key ends in 100, so
     * keys are identifiers rather than a running sequence.
     */
    BASE_DATA_IMPORT("base_data_import",new MultiLangEnumBridge("主数据同步", "DimMemberOperateTypeEnum_100", "fi-bcm-common")),
    /**
     * Records members added through an interface call, with the code "batch_create" and the
     * default label meaning "added via interface".
     */
    BATCH_CREATE("batch_create",new MultiLangEnumBridge("接口新增", "DimMemberOperateTypeEnum_97", "fi-bcm-common")),
    /**
     * 导入新增
     */
    IMPORT_NEW("import_new", new MultiLangEnumBridge("导入新增", "DimMemberOperateTypeEnum_5", "fi-bcm-common")),
    /**
     * 导入新增共享
     */
    IMPORT_SHARE_NEW("import_share_new", new MultiLangEnumBridge("导入新增共享", "DimMemberOperateTypeEnum_93", "fi-bcm-common")),
    /**
     * 剪切
     */
    CUT("cut", new MultiLangEnumBridge("剪切", "DimMemberOperateTypeEnum_6", "fi-bcm-common")),
    /**
     * 粘贴
     */
    PASTE("paste", new MultiLangEnumBridge("粘贴", "DimMemberOperateTypeEnum_7", "fi-bcm-common")),
    /**
     * 删除
     */
    DELETE("delete", new MultiLangEnumBridge("删除", "DimMemberOperateTypeEnum_8", "fi-bcm-common")),
    /**
     * 删除共享
     */
    DELETE_SHARE("delete_share", new MultiLangEnumBridge("删除共享", "DimMemberOperateTypeEnum_90", "fi-bcm-common")),
    /**
     * 新增共享
     */
    NEW_SHARE("new_share", new MultiLangEnumBridge("新增共享", "DimMemberOperateTypeEnum_9", "fi-bcm-common")),
    /**
     * 上移
     */
    UP("up", new MultiLangEnumBridge("上移", "DimMemberOperateTypeEnum_10", "fi-bcm-common")),
    /**
     * 下移
     */
    DOWN("down", new MultiLangEnumBridge("下移", "DimMemberOperateTypeEnum_11", "fi-bcm-common")),
    /**
     * 成员编辑
     */
    EDIT("edit", new MultiLangEnumBridge("成员编辑", "DimMemberOperateTypeEnum_12", "fi-bcm-common")),
    /**
     * 导入编辑
     */
    IMPORT_EDIT("import_edit", new MultiLangEnumBridge("导入修改", "DimMemberOperateTypeEnum_13", "fi-bcm-common")),
    /**
     * 共享编辑
     */
    SHARE_EDIT("share_edit", new MultiLangEnumBridge("共享成员编辑", "DimMemberOperateTypeEnum_14", "fi-bcm-common")),
    /**
     * 编辑名称
     */
    EDIT_NAME("edit_name", new MultiLangEnumBridge("修改-名称", "DimMemberOperateTypeEnum_15", "fi-bcm-common")),
    /**
     * 编辑别名
     */
    EDIT_ALIAS("edit_alias", new MultiLangEnumBridge("修改-别名", "DimMemberOperateTypeEnum_16", "fi-bcm-common")),
    /**
     * 编辑存储类型
     */
    EDIT_STORAGE("edit_storage", new MultiLangEnumBridge("修改-存储类型", "DimMemberOperateTypeEnum_17", "fi-bcm-common")),
    /**
     * 编辑聚合算法
     */
    EDIT_AGG("edit_agg", new MultiLangEnumBridge("修改-聚合算法", "DimMemberOperateTypeEnum_18", "fi-bcm-common")),
    /**
     * Field edit of the dimensions that are excluded from dynamic calculation; unlike its
     * neighbours it has no doc comment, but it follows the same edit_ code and "修改-" label
     * pattern.
     */
    EDIT_SHIELDDIM("edit_shielddim", new MultiLangEnumBridge("修改-不执行动态计算的维度", "DimMemberOperateTypeEnum_19", "fi-bcm-common")),
    /**
     * 编辑科目类型
     */
    EDIT_ACCOUNT_TYPE("edit_account_type", new MultiLangEnumBridge("修改-科目类型", "DimMemberOperateTypeEnum_20", "fi-bcm-common")),
    /**
     * 编辑借贷算法
     */
    EDIT_BORROWING("edit_borrowing", new MultiLangEnumBridge("修改-借贷算法", "DimMemberOperateTypeEnum_21", "fi-bcm-common")),
    /**
     * 编辑数据类型
     */
    EDIT_DATA_TYPE("edit_data_type", new MultiLangEnumBridge("修改-数据类型", "DimMemberOperateTypeEnum_22", "fi-bcm-common")),
    /**
     * 编辑启用数据采集
     */
    EDIT_DATA_COLLECT("edit_data_collect", new MultiLangEnumBridge("修改-启用数据采集", "DimMemberOperateTypeEnum_23", "fi-bcm-common")),
    /**
     * 编辑组织机构代码
     */
    EDIT_ORGANIZATION_CODE("edit_organization_code", new MultiLangEnumBridge("修改-组织机构代码", "DimMemberOperateTypeEnum_24", "fi-bcm-common")),
    /**
     * 编辑是否独立法人公司
     */
    EDIT_INDEPENDENT_CORPORATION("edit_independent_corporation", new MultiLangEnumBridge("修改-独立法人公司", "DimMemberOperateTypeEnum_25", "fi-bcm-common")),
    /**
     * 编辑控股组织
     */
    EDIT_HOLDING_ORGANIZATION("edit_holding_organization", new MultiLangEnumBridge("修改-控股组织", "DimMemberOperateTypeEnum_26", "fi-bcm-common")),
    /**
     * 编辑折算汇率
     */
    EDIT_EXCHANGE("edit_exchange", new MultiLangEnumBridge("修改-折算汇率", "DimMemberOperateTypeEnum_27", "fi-bcm-common")),
    /**
     * 编辑分录用汇率
     */
    EDIT_ENTRAYRATE("edit_entryrate", new MultiLangEnumBridge("修改-分录用汇率", "DimMemberOperateTypeEnum_28", "fi-bcm-common")),
    /**
     * 编辑内部往来组织
     */
    EDIT_INTERNAL_CONTACT_ORGANIZATION("edit_internal_contact_organization", new MultiLangEnumBridge("修改-内部往来组织", "DimMemberOperateTypeEnum_29", "fi-bcm-common")),
    /**
     * 编辑外部往来组织
     */
    EDIT_EXTERNAL_CONTACT_ORGANIZATION("edit_external_contact_organization", new MultiLangEnumBridge("修改-外部往来组织", "DimMemberOperateTypeEnum_30", "fi-bcm-common")),
    /**
     * 编辑是否参与合并
     */
    EDIT_IF_MERGE_ACCOUNT("edit_if_merge_account", new MultiLangEnumBridge("修改-是否参与合并", "DimMemberOperateTypeEnum_31", "fi-bcm-common")),
    /**
     * Uses the same resource key and default text as EDIT_IF_MERGE_ACCOUNT, so the two show the
     * same label in a log and only their codes ("edit_if_merge_account" vs "edit_if_merge_change")
     * tell them apart.
     */
    EDIT_IF_MERGE_CHANGE("edit_if_merge_change", new MultiLangEnumBridge("修改-是否参与合并", "DimMemberOperateTypeEnum_31", "fi-bcm-common")),
    /**
     * 编辑是否年结冲销
     */
    EDIT_IF_YEARENDOFF("edit_if_yearendoff", new MultiLangEnumBridge("修改-是否年结冲销", "DimMemberOperateTypeEnum_32", "fi-bcm-common")),
    /**
     * 编辑用于生成汇率折算差
     */
    EDIT_EXCHANGE_RATE("edit_exchange_rate", new MultiLangEnumBridge("修改-用于生成汇率折算差", "DimMemberOperateTypeEnum_33", "fi-bcm-common")),
    /**
     * 编辑是否抵销
     */
    EDIT_IF_OFFSET("edit_if_offset", new MultiLangEnumBridge("修改-是否抵销", "DimMemberOperateTypeEnum_34", "fi-bcm-common")),
    /**
     * 编辑是否损益年结科目
     */
    EDIT_IF_LOSS_CARRY("edit_if_loss_carry", new MultiLangEnumBridge("修改-是否损益年结科目", "DimMemberOperateTypeEnum_35", "fi-bcm-common")),
    /**
     * 编辑计算科目
     */
    EDIT_IF_CALCULATE("edit_if_calculate", new MultiLangEnumBridge("修改-计算类科目", "DimMemberOperateTypeEnum_36", "fi-bcm-common")),
    /**
     * 编辑数据来源
     */
    EDIT_DATA_SOURCE("edit_data_source", new MultiLangEnumBridge("修改-数据来源", "DimMemberOperateTypeEnum_37", "fi-bcm-common")),
    /**
     * 编辑数据来源于
     */
    EDIT_DATA_FROM("edit_data_from", new MultiLangEnumBridge("修改-数据来源于", "DimMemberOperateTypeEnum_38", "fi-bcm-common")),
    /**
     * 编辑变动方式
     */
    EDIT_CHANGE_METHOD("edit_change_method", new MultiLangEnumBridge("修改-变动方式", "DimMemberOperateTypeEnum_39", "fi-bcm-common")),
    /**
     * 编辑说明
     */
    EDIT_DESCRIPTION("edit_description", new MultiLangEnumBridge("修改-说明", "DimMemberOperateTypeEnum_40", "fi-bcm-common")),
    /**
     * 编辑开始日期
     */
    EDIT_BEGIN_DATE("edit_begin_date", new MultiLangEnumBridge("修改-开始日期", "DimMemberOperateTypeEnum_41", "fi-bcm-common")),
    /**
     * 编辑结束日期
     */
    EDIT_END_DATE("edit_end_date", new MultiLangEnumBridge("修改-结束日期", "DimMemberOperateTypeEnum_42", "fi-bcm-common")),
    /**
     * 编辑权限类
     */
    EDIT_AUTHCLASS("edit_authclass", new MultiLangEnumBridge("修改-权限类", "DimMemberOperateTypeEnum_43", "fi-bcm-common")),
    /**
     * 编辑维度有效组合设置
     */
    EDIT_DIM_GROUP_SETTING("edit_dim_group_setting", new MultiLangEnumBridge("修改-维度有效组合设置", "DimMemberOperateTypeEnum_44", "fi-bcm-common")),
    /**
     * 编辑自定义属性
     */
    EDIT_CUSTOM_PROPERTY("edit_custom_property", new MultiLangEnumBridge("修改-自定义属性", "DimMemberOperateTypeEnum_45", "fi-bcm-common")),
    /**
     * 编辑业务变更记录
     */
    EDIT_BUSINESS_CHANGE("edit_business_change", new MultiLangEnumBridge("修改-业务变更记录", "DimMemberOperateTypeEnum_46", "fi-bcm-common")),
    /**
     * 编辑名称变更记录
     */
    EDIT_NAME_CHANGE("edit_name_change", new MultiLangEnumBridge("修改-名称变更记录", "DimMemberOperateTypeEnum_47", "fi-bcm-common")),
    /**
     * 编辑币别变更记录
     */
    EDIT_CURRENCY_CHANGE("edit_currency_change", new MultiLangEnumBridge("修改-币别变更记录", "DimMemberOperateTypeEnum_48", "fi-bcm-common")),
    /**
     * 编辑分配成员权限
     */
    EDIT_MEMBER_PERMISSION("edit_member_permission", new MultiLangEnumBridge("修改-分配成员权限", "DimMemberOperateTypeEnum_49", "fi-bcm-common")),
    /**
     * 编辑可输入的变动类型
     */
    EDIT_CHANGE_TYPE("edit_change_type", new MultiLangEnumBridge("修改-可输入的变动类型", "DimMemberOperateTypeEnum_50", "fi-bcm-common")),
    /**
     * 编辑币别精度
     */
    EDIT_CURRENCY_ACCURACY("edit_currency_accuracy", new MultiLangEnumBridge("修改-币别精度", "DimMemberOperateTypeEnum_51", "fi-bcm-common")),
    /**
     * 编辑枚举
     */
    EDIT_ENUM("edit_enum", new MultiLangEnumBridge("修改-枚举", "DimMemberOperateTypeEnum_52", "fi-bcm-common")),
    /**
     * 编辑适用期间
     */
    EDIT_APPLICABLE_PERIOD("edit_applicable_period", new MultiLangEnumBridge("修改-适用期间", "DimMemberOperateTypeEnum_53", "fi-bcm-common")),
    /**
     * 编辑科目精度
     */
    EDIT_ACCOUNT_SCALE("edit_account_scale", new MultiLangEnumBridge("修改-科目精度", "DimMemberOperateTypeEnum_92", "fi-bcm-common")),
    /**
     * 编辑账簿
     */
    EDIT_ENTITY_ACCOUNTTYPE("edit_entity_accounttype", new MultiLangEnumBridge("修改-账簿", "DimMemberOperateTypeEnum_94", "fi-bcm-common")),
    /**
     * 编辑期间
     */
    EDIT_PERIOD_LASTPERIOD("edit_period_lastperiod", new MultiLangEnumBridge("修改-上一期", "DimMemberOperateTypeEnum_95", "fi-bcm-common")),
    /**
     * 编辑期间
     */
    EDIT_PERIOD_USEYEAR("edit_period_useyear", new MultiLangEnumBridge("修改-启用财年", "DimMemberOperateTypeEnum_96", "fi-bcm-common")),
    /**
     * 导入编辑名称
     */
    IMPORT_EDIT_NAME("import_edit_name", new MultiLangEnumBridge("导入修改-名称", "DimMemberOperateTypeEnum_54", "fi-bcm-common")),
    /**
     * 导入编辑别名
     */
    IMPORT_EDIT_ALIAS("import_edit_alias", new MultiLangEnumBridge("导入修改-别名", "DimMemberOperateTypeEnum_55", "fi-bcm-common")),
    /**
     * 导入编辑存储类型
     */
    IMPORT_EDIT_STORAGE("import_edit_storage", new MultiLangEnumBridge("导入修改-存储类型", "DimMemberOperateTypeEnum_56", "fi-bcm-common")),
    /**
     * 导入编辑聚合算法
     */
    IMPORT_EDIT_AGG("import_edit_agg", new MultiLangEnumBridge("导入修改-聚合算法", "DimMemberOperateTypeEnum_57", "fi-bcm-common")),
    /**
     * 导入编辑科目类型
     */
    IMPORT_EDIT_ACCOUNT_TYPE("import_edit_account_type", new MultiLangEnumBridge("导入修改-科目类型", "DimMemberOperateTypeEnum_58", "fi-bcm-common")),
    /**
     * 导入编辑借贷算法
     */
    IMPORT_EDIT_BORROWING("import_edit_borrowing", new MultiLangEnumBridge("导入修改-借贷算法", "DimMemberOperateTypeEnum_59", "fi-bcm-common")),
    /**
     * 导入编辑数据类型
     */
    IMPORT_EDIT_DATA_TYPE("import_edit_data_type", new MultiLangEnumBridge("导入修改-数据类型", "DimMemberOperateTypeEnum_60", "fi-bcm-common")),
    /**
     * 导入编辑折算汇率
     */
    IMPORT_EDIT_EXCHANGE("import_edit_exchange", new MultiLangEnumBridge("导入修改-折算汇率", "DimMemberOperateTypeEnum_61", "fi-bcm-common")),
    /**
     * 导入编辑是否参与合并
     */
    IMPORT_EDIT_IF_MERGE("import_edit_if_merge", new MultiLangEnumBridge("导入修改-是否参与合并", "DimMemberOperateTypeEnum_62", "fi-bcm-common")),
    /**
     * 导入编辑是否抵销
     */
    IMPORT_EDIT_IF_OFFSET("import_edit_if_offset", new MultiLangEnumBridge("导入修改-是否抵销", "DimMemberOperateTypeEnum_63", "fi-bcm-common")),
    /**
     * 导入编辑计算科目
     */
    IMPORT_EDIT_IF_CALCULATE("import_edit_if_calculate", new MultiLangEnumBridge("导入修改-计算类科目", "DimMemberOperateTypeEnum_64", "fi-bcm-common")),
    /**
     * 导入编辑说明
     */
    IMPORT_EDIT_DESCRIPTION("import_edit_description", new MultiLangEnumBridge("导入修改-说明", "DimMemberOperateTypeEnum_65", "fi-bcm-common")),
    /**
     * 导入编辑维度有效组合设置
     */
    IMPORT_EDIT_DIM_GROUP_CHANGE_TYPE("import_edit_dim_group_setting", new MultiLangEnumBridge("导入修改-维度有效组合设置", "DimMemberOperateTypeEnum_66", "fi-bcm-common")),
    /**
     * 导入编辑自定义属性
     */
    IMPORT_EDIT_CUSTOM_PROPERTY("import_edit_custom_property", new MultiLangEnumBridge("导入修改-自定义属性", "DimMemberOperateTypeEnum_67", "fi-bcm-common")),
    /**
     * 导入编辑业务变更记录
     */
    IMPORT_EDIT_BUSINESS_CHANGE("import_edit_business_change", new MultiLangEnumBridge("导入修改-业务变更记录", "DimMemberOperateTypeEnum_68", "fi-bcm-common")),
    /**
     * 导入编辑名称变更记录
     */
    IMPORT_EDIT_NAME_CHANGE("import_edit_name_change", new MultiLangEnumBridge("导入修改-名称变更记录", "DimMemberOperateTypeEnum_69", "fi-bcm-common")),
    /**
     * 导入编辑分配成员权限
     */
    IMPORT_EDIT_MEMBER_PERMISSION("import_edit_member_permission", new MultiLangEnumBridge("导入修改-分配成员权限", "DimMemberOperateTypeEnum_70", "fi-bcm-common")),
    /**
     * 共享编辑名称
     */
    SHARE_EDIT_NAME("share_edit_name", new MultiLangEnumBridge("共享成员修改-名称", "DimMemberOperateTypeEnum_71", "fi-bcm-common")),
    /**
     * 共享编辑别名
     */
    SHARE_EDIT_ALIAS("share_edit_alias", new MultiLangEnumBridge("共享成员修改-别名", "DimMemberOperateTypeEnum_72", "fi-bcm-common")),
    /**
     * 共享编辑存储类型
     */
    SHARE_EDIT_STORAGE("share_edit_storage", new MultiLangEnumBridge("共享成员修改-存储类型", "DimMemberOperateTypeEnum_73", "fi-bcm-common")),
    /**
     * 共享编辑聚合算法
     */
    SHARE_EDIT_AGG("share_edit_agg", new MultiLangEnumBridge("共享成员修改-聚合算法", "DimMemberOperateTypeEnum_74", "fi-bcm-common")),
    /**
     * 共享编辑科目类型
     */
    SHARE_EDIT_ACCOUNT_TYPE("share_edit_account_type", new MultiLangEnumBridge("共享成员修改-科目类型", "DimMemberOperateTypeEnum_75", "fi-bcm-common")),
    /**
     * 共享编辑借贷算法
     */
    SHARE_EDIT_BORROWING("share_edit_borrowing", new MultiLangEnumBridge("共享成员修改-借贷算法", "DimMemberOperateTypeEnum_76", "fi-bcm-common")),
    /**
     * 共享编辑数据类型
     */
    SHARE_EDIT_DATA_TYPE("share_edit_data_type", new MultiLangEnumBridge("共享成员修改-数据类型", "DimMemberOperateTypeEnum_77", "fi-bcm-common")),
    /**
     * 共享编辑折算汇率
     */
    SHARE_EDIT_EXCHANGE("share_edit_exchange", new MultiLangEnumBridge("共享成员修改-折算汇率", "DimMemberOperateTypeEnum_78", "fi-bcm-common")),
    /**
     * 共享编辑是否参与合并
     */
    SHARE_EDIT_IF_MERGE("share_edit_if_merge", new MultiLangEnumBridge("共享成员修改-是否参与合并", "DimMemberOperateTypeEnum_79", "fi-bcm-common")),
    /**
     * 共享编辑是否抵销
     */
    SHARE_EDIT_IF_OFFSET("share_edit_if_offset", new MultiLangEnumBridge("共享成员修改-是否抵销", "DimMemberOperateTypeEnum_80", "fi-bcm-common")),
    /**
     * 共享编辑计算科目
     */
    SHARE_EDIT_IF_CALCULATE("share_edit_if_calculate", new MultiLangEnumBridge("共享成员修改-计算类科目", "DimMemberOperateTypeEnum_81", "fi-bcm-common")),
    /**
     * 共享编辑说明
     */
    SHARE_EDIT_DESCRIPTION("share_edit_description", new MultiLangEnumBridge("共享成员修改-说明", "DimMemberOperateTypeEnum_82", "fi-bcm-common")),
    /**
     * 共享编辑维度有效组合设置
     */
    SHARE_EDIT_DIM_GROUP_CHANGE_TYPE("share_edit_dim_group_setting", new MultiLangEnumBridge("共享成员修改-维度有效组合设置", "DimMemberOperateTypeEnum_83", "fi-bcm-common")),
    /**
     * 共享编辑自定义属性
     */
    SHARE_EDIT_CUSTOM_PROPERTY("share_edit_custom_property", new MultiLangEnumBridge("共享成员修改-自定义属性", "DimMemberOperateTypeEnum_84", "fi-bcm-common")),
    /**
     * 共享编辑业务变更记录
     */
    SHARE_EDIT_BUSINESS_CHANGE("share_edit_business_change", new MultiLangEnumBridge("共享成员修改-业务变更记录", "DimMemberOperateTypeEnum_85", "fi-bcm-common")),
    /**
     * 共享编辑名称变更记录
     */
    SHARE_EDIT_NAME_CHANGE("share_edit_name_change", new MultiLangEnumBridge("共享成员修改-名称变更记录", "DimMemberOperateTypeEnum_86", "fi-bcm-common")),
    /**
     * 共享编辑分配成员权限
     */
    SHARE_EDIT_MEMBER_PERMISSION("share_edit_member_permission", new MultiLangEnumBridge("共享成员修改-分配成员权限", "DimMemberOperateTypeEnum_87", "fi-bcm-common")),
    /**
     * 引入同步
     */
    INTRODUCE_SYNCHRO("introduce_synchro", new MultiLangEnumBridge("引入同步", "DimMemberOperateTypeEnum_91", "fi-bcm-common"));

    /**
     * Language-independent code of the operation, set once by the constructor and used as the base
     * string that getOperateTypeValue prefixes.
     */
    private String value;

    private String name;

    /**
     * Holds the default text, resource key and project from which getName loads the label; each
     * constant gets its own bridge instance.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Enum constructors are implicitly private, so these values and bridges are the complete set;
     * only value and bridge are assigned here.
     */
    DimMemberOperateTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        // Returns the raw code with no prefix; callers that need the import or shared variant of
        // an edit code pass it through getOperateTypeValue.
        return this.value;
    }

    public String getName() {
        // The label is loaded on every call rather than cached, so it follows whatever language
        // the resource layer resolves at that moment; for a key with no translation the bridge's
        // default Chinese text is what is expected back.
        return bridge.loadKDString();
    }


    /**
     * 导入修改时加前缀 import_，共享成员编辑时加前缀 share_
     */
    public static String getOperateTypeValue(DimMemberOperateTypeEnum operateType, String value) {
        // Identity comparison is enough for enum constants; a null operateType matches neither
        // branch and the value comes back unchanged.
        if (operateType == IMPORT_EDIT) {
            // For example, EDIT_NAME's code "edit_name" becomes "import_edit_name", the code of
            // IMPORT_EDIT_NAME; "edit_dim_group_setting" becomes "import_edit_dim_group_setting",
            // the code of IMPORT_EDIT_DIM_GROUP_CHANGE_TYPE even though that constant's name
            // differs. For codes such as "edit_begin_date" the result matches none of the codes
            // declared here. A null value becomes "import_null" through string concatenation.
            return "import_" + value;
        }
        // Checked after IMPORT_EDIT, but the two cases cannot overlap because operateType is a
        // single constant.
        if (operateType == SHARE_EDIT) {
            // For example, "edit_name" becomes "share_edit_name", the code of SHARE_EDIT_NAME;
            // "edit_custom_property" becomes "share_edit_custom_property", matching
            // SHARE_EDIT_CUSTOM_PROPERTY.
            return "share_" + value;
        }
        // Every other operation type, including EDIT itself and the already prefixed import_ and
        // share_ constants, leaves the code untouched, so passing a prefixed code with IMPORT_EDIT
        // would prefix it a second time.
        return value;
    }

    /**
     * 导入修改时加前缀 导入，共享成员编辑时加前缀 共享成员
     */
    public static String getOperateTypeName(DimMemberOperateTypeEnum operateType, String name) {
        // Mirrors getOperateTypeValue for display text, so a code and its label can be built with
        // the same operateType and stay in step.
        if (operateType == IMPORT_EDIT) {
            // The prefix is loaded from its own resource key and prepended with no separator: with
            // the default texts, "修改-名称" becomes "导入修改-名称", the default label of IMPORT_EDIT_NAME.
            // In other languages the result depends on how the prefix and the field label are
            // translated.
            return ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0])
                    + name;
        }
        // A null operateType falls past both checks, just as in getOperateTypeValue.
        if (operateType == SHARE_EDIT) {
            // With the default texts, "修改-别名" becomes "共享成员修改-别名", the default label of
            // SHARE_EDIT_ALIAS; a null name would yield the prefix followed by "null".
            return ResManager.loadKDString("共享成员", "DimMemberOperateTypeEnum_89", "fi-bcm-common", new Object[0])
                    + name;
        }

        // Any other operation type returns the label exactly as passed, without loading any
        // resource.
        return name;
    }

}

/*
 * Defines the catalogue of parameter settings as enum constants. Each constant stores a parameter
 * number, a name bridge, a description bridge, a display-control flag, an optional form key, an
 * enabled flag, a global-scope flag, an optional text default and an exception-organization flag.
 * Both bridges get resource keys built by prefixing the number with "ConfigEnum_" or
 * "ConfigEnum_des_". Callers either list constants by scope through getGlobalConfigData and
 * getLocalConfigData, or resolve one by number through getConfigDataByNumber, which falls back to
 * CM01. Constructors set the fields once, and the methods shown only read them afterwards.
 */
package kd.fi.bcm.common.enums.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Description: 参数设置
     *
 */
public enum ConfigEnum {
    /**
     * Each non-deprecated constant passes, in order: its number, a name bridge, a description
     * bridge, config, form, isenable, isGloabl, and sometimes a trailing String text default. The
     * number is repeated as the suffix of both resource keys, so CM01 gets "ConfigEnum_CM01" and
     * "ConfigEnum_des_CM01". A typo in either suffix would point the bridge at another parameter's
     * text. CM01 is also what getConfigDataByNumber returns when nothing matches. Its last two
     * arguments are true, true, so it is enabled and appears in getGlobalConfigData.
     */
    CM01("CM01", new MultiLangEnumBridge("是否启用“我方组织”维度", ConfigEnum.getConfigEnum() + "CM01", "fi-bcm-common")
            , new MultiLangEnumBridge("参数为“是”时，新增体系时体系编辑页面中的“配置数据源与其他维度”页签的“我方组织”开关才可见。", ConfigEnum.getConfigEnumDesc() + "CM01", "fi-bcm-common"), false, null, true, true),
    P001("P001", new MultiLangEnumBridge("是否开启互斥锁", ConfigEnum.getConfigEnum() + "P001", "fi-bcm-common"),
            new MultiLangEnumBridge("开启互斥锁时，将不允许多人操作同一个报表或者模板", ConfigEnum.getConfigEnumDesc() + "P001", "fi-bcm-common"), false, null, true, true),
    /**
     * P002 and P003 pass false for isenable while isGloabl is true, so they still appear in the
     * global list but isIsenable() reports false. P001 just above passes true for both flags.
     */
    P002("P002", new MultiLangEnumBridge("是否是蓝海应用", ConfigEnum.getConfigEnum() + "P002", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，是公网用户应用；参数为是时，是蓝海用户应用。", ConfigEnum.getConfigEnumDesc() + "P002", "fi-bcm-common"), false, null, false, true),
    P003("P003", new MultiLangEnumBridge("是否高级版应用", ConfigEnum.getConfigEnum() + "P003", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，是基础版应用；参数为是时，是高级版应用。", ConfigEnum.getConfigEnumDesc() + "P003", "fi-bcm-common"), false, null, false, true),
    /**
     * P004 passes true as its fourth argument, so isConfig() returns true for it, unlike P001 to
     * P003. Its isenable is false and isGloabl is true.
     */
    P004("P004", new MultiLangEnumBridge("是否开启多维操作日志", ConfigEnum.getConfigEnum() + "P004", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，多维库相关的操作都会记录日志", ConfigEnum.getConfigEnumDesc() + "P004", "fi-bcm-common"), true, null, false, true),
    /**
     * IS_CALSTAGING is the first constant whose last argument is false, so getLocalConfigData
     * lists it rather than getGlobalConfigData. Lookups go by the number string "isCalStaging",
     * not by the constant name IS_CALSTAGING. Enum.valueOf would need the constant name, while
     * getConfigDataByNumber needs the number.
     */
    IS_CALSTAGING("isCalStaging", new MultiLangEnumBridge("是否暂存公式取数的值", ConfigEnum.getConfigEnum() + "isCalStaging", "fi-bcm-common")
            , new MultiLangEnumBridge("单表固定区域公式取数的值暂存在报表模型，不直接写入多维库", ConfigEnum.getConfigEnumDesc() + "isCalStaging", "fi-bcm-common"), false, null, false, false),

    /**
     * The constant name and the number differ in spelling and case here too, as with most "is..."
     * constants. Code that persists parameters should store getNumber(), not name().
     */
    IS_OPEN_DATATRACE("isOpenDataTrace", new MultiLangEnumBridge("是否开启取数追溯", ConfigEnum.getConfigEnum() + "isOpenDataTrace", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，取数的过程不记录，不能追溯。", ConfigEnum.getConfigEnumDesc() + "isOpenDataTrace", "fi-bcm-common"), true, null, false, true),
    IS_DATATRANS_USEDIMMAPORDER("isDataTransUseDimMapOrder", new MultiLangEnumBridge("是否按维度映射排序", ConfigEnum.getConfigEnum() + "isDataTransUseDimMapOrder", "fi-bcm-common"),
            new MultiLangEnumBridge("维度映射中多个源维度对应同一目标维度，数据转换是否依赖维度映射顺序。", ConfigEnum.getConfigEnumDesc() + "isDataTransUseDimMapOrder", "fi-bcm-common"), false, null, false, true),
    IS_SUPPORT_NEWLINK("isSupportNewLink", new MultiLangEnumBridge("是否支持新联查", ConfigEnum.getConfigEnum() + "isSupportNewLink", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，仅支持模板的取数公式联查至总账。", ConfigEnum.getConfigEnumDesc() + "isSupportNewLink", "fi-bcm-common"), true, null, false, true),
    IS_NEW_DIMMAPPING("isPShowNewDimMapping", new MultiLangEnumBridge("是否启用新版维度映射", ConfigEnum.getConfigEnum() + "isPShowNewDimMapping", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，集成方案页面启用新版维度映射页面。", ConfigEnum.getConfigEnumDesc() + "isPShowNewDimMapping", "fi-bcm-common"), false, null, false, true),
    IS_SHOW_SYNSC_FORMULAS("isShowSynscFormulas", new MultiLangEnumBridge("是否展示模板公式全量同步功能", ConfigEnum.getConfigEnum() + "isShowSynscFormulas", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，模板公式全量同步按钮不可见；参数为是时，模板公式全量同步按钮可见。", ConfigEnum.getConfigEnumDesc() + "isShowSynscFormulas", "fi-bcm-common"), false, null, false, true),
    IS_OPENMQCAL("isOpenMQCal", new MultiLangEnumBridge("是否开启MQ分发不同组织取数", ConfigEnum.getConfigEnum() + "isOpenMQCal", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，还是旧的逻辑单节点取数", ConfigEnum.getConfigEnumDesc() + "isOpenMQCal", "fi-bcm-common"), true, null, false, true),
    IS_JOINORG_TOSEQ("isJoinOrgToSeq", new MultiLangEnumBridge("是否拼接组织为序号的参数", ConfigEnum.getConfigEnum() + "isJoinOrgToSeq", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，序号通过组织拼接生成", ConfigEnum.getConfigEnumDesc() + "isJoinOrgToSeq", "fi-bcm-common"), false, null, false, true),
    IS_SILENTMEM("isSilentMem", new MultiLangEnumBridge("后台静默生成成员", ConfigEnum.getConfigEnum() + "isSilentMem", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，,浮动保存时才生成浮动成员", ConfigEnum.getConfigEnumDesc() + "isSilentMem", "fi-bcm-common"), false, null, false, true),
    IS_NOTIP_FLOATMEM("isNoTipFloatMem", new MultiLangEnumBridge("浮动新增是否去除提示", ConfigEnum.getConfigEnum() + "isNoTipFloatMem", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，不提示直接新增", ConfigEnum.getConfigEnumDesc() + "isNoTipFloatMem", "fi-bcm-common"), false, null, false, true),
    IS_SHOW_ALL_FLOAT_MEMBER("isShowAllFloatMember", new MultiLangEnumBridge("浮动设置提供“显示浮动范围内所有成员”参数", ConfigEnum.getConfigEnum() + "isShowAllFloatMember", "fi-bcm-common"),
            new MultiLangEnumBridge("开启后，浮动设置增加“显示浮动范围内所有成员”参数；未开启，则不显示“显示浮动范围内所有成员”参数", ConfigEnum.getConfigEnumDesc() + "isShowAllFloatMember", "fi-bcm-common"), false, null, false, true),
    IS_EDIT_SHARE_MEMBER("isEditShareMember", new MultiLangEnumBridge("是否允许编辑共享组织名称变更记录", ConfigEnum.getConfigEnum() + "isEditShareMember", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，允许编辑共享组织名称变更记录。", ConfigEnum.getConfigEnumDesc() + "isEditShareMember", "fi-bcm-common"), false, null, false, false),

    /**
     * Same shape as IS_EDIT_SHARE_MEMBER: config false, no form, isenable false, isGloabl false.
     * It is therefore a local, disabled entry with no text default.
     */
    IS_SKIP_OLAP_CHECK("isSkipOlapCheck", new MultiLangEnumBridge("是否跳过OLAP校验", ConfigEnum.getConfigEnum() + "isSkipOlapCheck", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，允许不校验olap数据进行成员删除；操作有一定风险，建议闲时使用，使用完请将参数值修改为“否”。", ConfigEnum.getConfigEnumDesc() + "isSkipOlapCheck", "fi-bcm-common"), false, null, false, false),


    /**
     * DIM_MAX_COUNT passes an eighth String argument, so it goes through the text-default
     * constructor. That stores "0" in textConfig and sets isExceptOrg to false. The value is kept
     * as text. This enum does not parse it or check that it is a positive integer; that is left to
     * whoever reads getTextConfig().
     */
    DIM_MAX_COUNT("dimMaxCount", new MultiLangEnumBridge("树形结构F7单个层级显示最大个数", ConfigEnum.getConfigEnum() + "dimMaxCount", "fi-bcm-common"), new MultiLangEnumBridge("控制树形结构F7单个层级显示的最大节点数，只能输入正整数，建议设置为10000。", ConfigEnum.getConfigEnumDesc() + "dimMaxCount", "fi-bcm-common"), false, null, false, false, "0"),
    IS_ONLYSHOW_BEFCURPERIOD("isOnlyShowBefCurPeriod", new MultiLangEnumBridge("期间在行列维数据显示控制", ConfigEnum.getConfigEnum() + "isOnlyShowBefCurPeriod", "fi-bcm-common"), new MultiLangEnumBridge("参数值为“否”时，会显示所有期间数据；参数值为“是”时，会控制月报期间数据显示，根据报表编制列表选择的月份，控制不显示选择月份之后期间的数据（仅支持M_M01~M_M13）", ConfigEnum.getConfigEnumDesc() + "isOnlyShowBefCurPeriod", "fi-bcm-common"), false, null, false, false),
    /**
     * IS_OPEN_BATCH_CAL, IS_CUT_TABLE and IS_CALCULATE_BY_RECAL pass config true while being local
     * and disabled. This shows that config, isenable and isGloabl vary independently of one
     * another.
     */
    IS_OPEN_BATCH_CAL("isOpenBatchCal", new MultiLangEnumBridge("是否启用新版批量取数", ConfigEnum.getConfigEnum() + "isOpenBatchCal", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，启用新版批量取数", ConfigEnum.getConfigEnumDesc() + "isOpenBatchCal", "fi-bcm-common"), true, null, false, false),
    IS_CUT_TABLE("isCutTable", new MultiLangEnumBridge("报表打开是否剪切空白行。", ConfigEnum.getConfigEnum() + "isCutTable", "fi-bcm-common"), new MultiLangEnumBridge("参数为是时，剪切空白行。", ConfigEnum.getConfigEnumDesc() + "isCutTable", "fi-bcm-common"), true, null, false, false),

    // 是否支持增删行撤销
    ISSUPPORTUNDO("isSupportUndo", new MultiLangEnumBridge("是否支持增删行撤销恢复。", ConfigEnum.getConfigEnum() + "isSupportUndo", "fi-bcm-common"), new MultiLangEnumBridge("是否支持增删行撤销恢复。", ConfigEnum.getConfigEnumDesc() + "isSupportUndo", "fi-bcm-common"), false, null, false, false),

    /**
     * IS_CON_INPUT reuses the same Chinese sentence for name and description. Its two bridges
     * still carry different keys, "ConfigEnum_isConInput" and "ConfigEnum_des_isConInput".
     */
    IS_CON_INPUT("isConInput", new MultiLangEnumBridge("合并节点允许取数和录数。", ConfigEnum.getConfigEnum() + "isConInput", "fi-bcm-common"), new MultiLangEnumBridge("合并节点允许取数和录数。", ConfigEnum.getConfigEnumDesc() + "isConInput", "fi-bcm-common"), false, null, false, false),

    IS_CON_INPUT_WITHOUT_DIM("isConInputWithOutDim", new MultiLangEnumBridge("合并节点有维度报表的无维度区域允许取数。", ConfigEnum.getConfigEnum() + "isConInputWithOutDim", "fi-bcm-common"), new MultiLangEnumBridge("合并节点有维度报表的无维度区域允许取数。", ConfigEnum.getConfigEnumDesc() + "isConInputWithOutDim", "fi-bcm-common"), false, null, false, false),

    CAL_ERROR_LOG_LEVEL("calErrorLogLevel", new MultiLangEnumBridge("取数错误日志等级。", ConfigEnum.getConfigEnum() + "calErrorLogLevel", "fi-bcm-common"), new MultiLangEnumBridge("参数为是，ACCT权限类错误不记录失败条数，只记录日志。", ConfigEnum.getConfigEnumDesc() + "calErrorLogLevel", "fi-bcm-common"), false, null, false, false),

    IS_CALCULATE_BY_ORDER("isCalculateByOrder", new MultiLangEnumBridge("是否按照取数顺序取数", ConfigEnum.getConfigEnum() + "isCalculateByOrder", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，按照取数顺序取数", ConfigEnum.getConfigEnumDesc() + "isCalculateByOrder", "fi-bcm-common"), false, null, false, false),

    IS_CALCULATE_BY_RECAL("isCalculateByReCal", new MultiLangEnumBridge("编制中是否重复取数", ConfigEnum.getConfigEnum() + "isCalculateByReCal", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，编制中重复取数", ConfigEnum.getConfigEnumDesc() + "isCalculateByReCal", "fi-bcm-common"), true, null, false, false),
    //单个公式检查参数
    IS_SINGLE_CHKCHECK("isSingleChkCheck",new MultiLangEnumBridge("是否单个公式检查", ConfigEnum.getConfigEnum() + "isSingleChkCheck", "fi-bcm-common"),new MultiLangEnumBridge("参数为“是”时，开启单个检查。", ConfigEnum.getConfigEnumDesc() + "isSingleChkCheck", "fi-bcm-common"),false,null,false,false),

    /**
     * IS_ALLOW_LINKREPORT and IS_LINKREP_BYATTR are declared back to back with identical flags:
     * config false, no form, disabled, local.
     */
    IS_ALLOW_LINKREPORT("isAllowLinkReport", new MultiLangEnumBridge("是否允许V公式和REF公式联查到报表编制", ConfigEnum.getConfigEnum() + "isAllowLinkReport", "fi-bcm-common"), new MultiLangEnumBridge("参数是，支持联查到所属报表模板，参数为否不支持联查到所属报表模板。", ConfigEnum.getConfigEnumDesc() + "isAllowLinkReport", "fi-bcm-common"), false, null, false, false),
    IS_LINKREP_BYATTR("isLinkRepByAttr", new MultiLangEnumBridge("V公式和Ref联查报表，打开报表时是否按照报表模板“用途”打开报表", ConfigEnum.getConfigEnum() + "isLinkRepByAttr", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，按照模板属性打开报表编制或报表查询页面，为否时，默认打开报表查询页面。", ConfigEnum.getConfigEnumDesc() + "isLinkRepByAttr", "fi-bcm-common"), false, null, false, false),

    IS_ALLOW_IMP_NONSTATUTORYVIEW("isAllowImpNonStatutoryView", new MultiLangEnumBridge("是否允许对非法定视图进行导入", ConfigEnum.getConfigEnum() + "isAllowImpNonStatutoryView", "fi-bcm-common"), new MultiLangEnumBridge("默认为否，为“是”时仅能导入未启用的视图。", ConfigEnum.getConfigEnumDesc() + "isAllowImpNonStatutoryView", "fi-bcm-common"), false, null, false, false),

    /**
     * This is one of the few local constants with a form key, "bcm_configsetting_mytem", while
     * config stays false. getForm() and isConfig() are separate attributes, and a non-null form
     * does not imply the config flag.
     */
    IS_SUPPORT_NEW_MYTEMPLATE("isSupportNewMytemplate", new MultiLangEnumBridge("是否开启新版个性化模板", ConfigEnum.getConfigEnum() + "isSupportNewMytemplate", "fi-bcm-common"), new MultiLangEnumBridge("默认为否，为“是”时开启新版个性化模板。", ConfigEnum.getConfigEnumDesc() + "isSupportNewMytemplate", "fi-bcm-common"), false, "bcm_configsetting_mytem", false, false),

    /**
     * IS_TP_ENABLEEXCELFORMULA has config true, isenable false and isGloabl true, so it is listed
     * by getGlobalConfigData.
     */
    IS_TP_ENABLEEXCELFORMULA("isTPEnableExcelFormula", new MultiLangEnumBridge("是否开启excel公式注册", ConfigEnum.getConfigEnum() + "isTPEnableExcelFormula", "fi-bcm-common"), new MultiLangEnumBridge("默认为是，开启excel公式注册", ConfigEnum.getConfigEnumDesc() + "isTPEnableExcelFormula", "fi-bcm-common"), true, null, false, true),
    IS_USE_PERMISSION_CROSS("isUsePermCross", new MultiLangEnumBridge("是否使用报表模板分类/报表模板权限交叉时的优先级优化", ConfigEnum.getConfigEnum() + "isUsePermCross", "fi-bcm-common"), new MultiLangEnumBridge("默认为否，为“是”时使用报表模板分类/报表模板权限交叉时的优先级优化。", ConfigEnum.getConfigEnumDesc() + "isUsePermCross", "fi-bcm-common"), false, null, false, false),

    IS_SHOW_REPORTTASK("isTPShowReportTask", new MultiLangEnumBridge("是否显示报表编制页面左侧任务页签", ConfigEnum.getConfigEnum() + "isTPShowReportTask", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，显示任务页签。", ConfigEnum.getConfigEnumDesc() + "isTPShowReportTask", "fi-bcm-common"), true, null, false, true),
    IS_P_ENABLE_BLACK_LIST("isPEnableBlackList", new MultiLangEnumBridge("是否启用下一代产品的黑名单", ConfigEnum.getConfigEnum() + "isPEnableBlackList", "fi-bcm-common"), new MultiLangEnumBridge("默认启用，参数为“否”时，不查询下一代产品的黑名单。", ConfigEnum.getConfigEnumDesc() + "isPEnableBlackList", "fi-bcm-common"), true, null, false, true),
    IS_SEND_SERVICEPARAM("isSendServiceParam", new MultiLangEnumBridge("是否传递服务流程参数", ConfigEnum.getConfigEnum() + "isSendServiceParam", "fi-bcm-common"), new MultiLangEnumBridge("参数为“否”时，调用服务流程不传递参数“1”或“0”。", ConfigEnum.getConfigEnumDesc() + "isSendServiceParam", "fi-bcm-common"), false, null, false, true),
    IS_SHOW_OLDTASK("isPShowOldTask", new MultiLangEnumBridge("是否显示旧版一级菜单“我的任务”", ConfigEnum.getConfigEnum() + "isPShowOldTask", "fi-bcm-common"), new MultiLangEnumBridge("参数为“是”时，显示旧版一级菜单“我的任务”。", ConfigEnum.getConfigEnumDesc() + "isPShowOldTask", "fi-bcm-common"), false, null, false, true),
    //智能合并管理
    CM001("CM001", new MultiLangEnumBridge("“年初结转”数据是否允许修改", ConfigEnum.getConfigEnum() + "CM001", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，明细维度成员组合包含“年初结转”变动类型成员时，该数据不可编辑。参数为是时，该数据可编辑。", ConfigEnum.getConfigEnumDesc() + "CM001", "fi-bcm-common"), false, null, true, false),

    /**
     * CM002 passes isenable false, while its neighbours CM001 and CM003 pass true. The CM-numbered
     * constants do not share one fixed flag pattern, so each must be read individually.
     */
    CM002("CM002", new MultiLangEnumBridge("合并节点合并得到的数据是否允许修改。", ConfigEnum.getConfigEnum() + "CM002", "fi-bcm-common"),
            new MultiLangEnumBridge("为否时，不可修改合并节点的合并报表数据。为是时，可修改。", ConfigEnum.getConfigEnumDesc() + "CM002", "fi-bcm-common"), false, null, false, false),
    /**
     * CM003 uses the form key "bcm_batchconfigsetting", the same value passed by CM014 and CM049.
     * A form key can therefore be shared by several constants and does not identify a single
     * parameter.
     */
    CM003("CM003", new MultiLangEnumBridge("通过对账等功能自动生成的调整抵销分录是否允许修改。", ConfigEnum.getConfigEnum() + "CM003", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“否”时，不可打回或修改自动生成的调整抵销分录。参数为“是”时，可以打回后修改自动生成的调整抵销分录。", ConfigEnum.getConfigEnumDesc() + "CM003", "fi-bcm-common"), false, "bcm_batchconfigsetting", true, false),

    /**
     * CM004 passes the form key "bcm_configsetting_cm021", the same as CM021 and CM043. A form key
     * need not match the constant's own number.
     */
    CM004("CM004", new MultiLangEnumBridge("智能合并的“流程提交”是否启用勾稽校验", ConfigEnum.getConfigEnum() + "CM004", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，智能合并的流程提交需先判断勾稽校验，不通过时，不允许流程提交；参数为“否”时，勾稽校验“不通过”不影响智能合并的流程提交。", ConfigEnum.getConfigEnumDesc() + "CM004", "fi-bcm-common"), true, "bcm_configsetting_cm021", true, false),

    /**
     * The default description is joined from two literals with "+" and contains an embedded "\n".
     * The compiler folds it into one constant string that keeps the line break. CM007 and CM028
     * are built the same way.
     */
    CM005("CM005", new MultiLangEnumBridge("调整抵销分录时可选的业务类型", ConfigEnum.getConfigEnum() + "CM005", "fi-bcm-common"),
            new MultiLangEnumBridge("明细组织只有“ERAdj报表调整-本币、RAdj报表调整”业务类型可选，其对应过程成员分别为“报表调整-本币、报表调整”，分别调整本币、折算币报表数据。 \n" +
                    "合并节点显示的业务类型由系统参数控制。", ConfigEnum.getConfigEnumDesc() + "CM005", "fi-bcm-common"), true, "bcm_adjustbiztypeconfig", true, false),

    CM006("CM006", new MultiLangEnumBridge("是否支持动态计算", ConfigEnum.getConfigEnum() + "CM006", "fi-bcm-common"),
            new MultiLangEnumBridge("是否支持动态计算", ConfigEnum.getConfigEnumDesc() + "CM006", "fi-bcm-common"), false, null, true, false),
    CM007("CM007", new MultiLangEnumBridge("报表模板浮动设置是否支持定义序号", ConfigEnum.getConfigEnum() + "CM007", "fi-bcm-common"),
            new MultiLangEnumBridge("“序号”是为了解决此类业务场景，示例说明如下：其他应收款明细表需要填充我方单位和往来单位，当某我方单位与某对方往来单位存在多笔明细款项，且不按其汇总数而按明细数填充时，则需要通过“序号”区分，在报表模板的浮动设置时需要指定“序号”。 \n" +
                    "参数为“是”时，自定义维度成员显示“是否序号”属性，同时，报表模板的浮动设置页面显示“是否序号”列。", ConfigEnum.getConfigEnumDesc() + "CM007", "fi-bcm-common"), false, null, true, false),

    CM008("CM008", new MultiLangEnumBridge("“多维分析”菜单功能是否可修改多维数据", ConfigEnum.getConfigEnum() + "CM008", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为否时，不可保存修改后的多维数据。参数值为是时，可保存修改后的多维数据，并记录多维数据修改日志。", ConfigEnum.getConfigEnumDesc() + "CM008", "fi-bcm-common"), false, null, true, false),

    CM009("CM009", new MultiLangEnumBridge("是否可修改年初汇率", ConfigEnum.getConfigEnum() + "CM009", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，可手工修改年初汇率；参数为“否”时，年初汇率、年初自定义汇率、年初平均汇率等年初类汇率均只读不可手工修改", ConfigEnum.getConfigEnumDesc() + "CM009", "fi-bcm-common"), false, null, true, false),

    CM010("CM010", new MultiLangEnumBridge("启用按阶段提交报表", ConfigEnum.getConfigEnum() + "CM010", "fi-bcm-common"),
            new MultiLangEnumBridge("启用按阶段提交报表后，智能合并提交将按照设置的阶段分批进行提交", ConfigEnum.getConfigEnumDesc() + "CM010", "fi-bcm-common"),
            false, null, true, false),
    CM011("CM011", new MultiLangEnumBridge("启用多层级审批", ConfigEnum.getConfigEnum() + "CM011", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为是则“多层级审批参数”菜单可用，为否“多层级审批参数”菜单不可用", ConfigEnum.getConfigEnumDesc() + "CM011", "fi-bcm-common"),
            false, null, true, false),

    /**
     * CM012 is one of the CM entries with config true and no form key. It is enabled and local,
     * like most CM constants.
     */
    CM012("CM012", new MultiLangEnumBridge("启用期间管理", ConfigEnum.getConfigEnum() + "CM012", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为否时，体系不进行期间管理控制；参数为是时，体系将进行期间管理控制，并可以选择期间初始状态，初始状态可设置为默认“未开启”或“已打开”", ConfigEnum.getConfigEnumDesc() + "CM012", "fi-bcm-common"),
            true, null, true, false),
    /**
     * CM014 has config true, the shared "bcm_batchconfigsetting" form, isenable true and isGloabl
     * false.
     */
    CM014("CM014", new MultiLangEnumBridge("公式取数参数", ConfigEnum.getConfigEnum() + "CM014", "fi-bcm-common"),
            new MultiLangEnumBridge("公式取数相关参数设置", ConfigEnum.getConfigEnumDesc() + "CM014", "fi-bcm-common"),
            true, "bcm_batchconfigsetting", true, false),
    CM015("CM015", new MultiLangEnumBridge("报表单元格数据为0是否显示空", ConfigEnum.getConfigEnum() + "CM015", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，单元格为0显示空；参数为否时，单元格为0显示0", ConfigEnum.getConfigEnumDesc() + "CM015", "fi-bcm-common"),
            true, null, true, false),
    CM016("CM016", new MultiLangEnumBridge("无维度报表模板是否自动分配给所有组织", ConfigEnum.getConfigEnum() + "CM016", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时，无维度报表模板创建后自动分配给所有组织", ConfigEnum.getConfigEnumDesc() + "CM016", "fi-bcm-common"),
            true, null, true, false),
    CM017("CM017", new MultiLangEnumBridge("源调整抵销分录与联动分录是否分别提交", ConfigEnum.getConfigEnum() + "CM017", "fi-bcm-common"),
            new MultiLangEnumBridge("“否”表示调整抵销分录提交、审核、打回动作对调整抵销、联动分录均有效（默认否）；“是”表示调整抵销、联动分录独立提交、审核、打回。", ConfigEnum.getConfigEnumDesc() + "CM017", "fi-bcm-common"),
            false, null, true, false),
    /**
     * The description here is concatenated from five literals into a single constant string before
     * being handed to the bridge. Its key is still just "ConfigEnum_des_CM018". The form key
     * "bcm_checkledgersetting" is not shared with any other constant in this enum.
     */
    CM018("CM018", new MultiLangEnumBridge("报表与总账账簿的状态校验", ConfigEnum.getConfigEnum() + "CM018", "fi-bcm-common"),
            new MultiLangEnumBridge(
                    "开启当前参数后，需要在报表模板编辑页面点击“报表参数”按钮，在弹出页面中切换到“报表与总账账簿的状态校验”页签设置对报表生效，完成以上设置相关报表："
                            + "在编制完成/上报时，系统会校验星瀚总账是否已结账，未结账不允许编制完成/上报报表；"
                            + "反结账时，校验是否存在编制完成/已上报报表，存在编制完成/已上报报表则不允许反结账。"
                            + "若开启了当前参数时，但报表模板上未设置生效，对应报表不会校验是否结账。"
                            + "未开启当前参数时，所有报表编制完成/上报操作不会校验星瀚总账是否结账。", ConfigEnum.getConfigEnumDesc() + "CM018", "fi-bcm-common"),
            false, "bcm_checkledgersetting", true, false),
    CM021("CM021", new MultiLangEnumBridge("打回当前组织时是否校验父级组织权限", ConfigEnum.getConfigEnum() + "CM021", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为“是”且“同步影响报表打回流程”开启时，打回当前组织报表以及智能合并流程状态时需要拥有其父级组织的读写权限；" +
                    "参数值为“是”且“同步影响报表打回流程”关闭时，打回当前组织智能合并流程状态时需要拥有其父级组织的读写权限。" +
                    "参数值为“否”时，则不校验。", ConfigEnum.getConfigEnumDesc() + "CM021", "fi-bcm-common"),
            false, "bcm_configsetting_cm021", true, false),
    CM022("CM022", new MultiLangEnumBridge("智能合并对账是否生成抵销数据", ConfigEnum.getConfigEnum() + "CM022", "fi-bcm-common"),
            new MultiLangEnumBridge("参数控制智能合并对账与对账并抵销操作是否生成抵销数据，参数为是时，正常生成抵销数据；参数为否时，仅生成对账记录，不生成抵销数据。",
                    ConfigEnum.getConfigEnumDesc() + "CM022", "fi-bcm-common"), true, null, true, false),
    CM024("CM024", new MultiLangEnumBridge("所有报表上报后自动提交智能合并流程", ConfigEnum.getConfigEnum() + "CM024", "fi-bcm-common"),
            new MultiLangEnumBridge(
                    "参数为“否”时，报表上报不会影响智能合并流程状态；"
                            + "参数为“是”时，所有报表上报时会自动提交智能合并流程状态；"
                            + "仅当参数为“是”时，可设置忽略无维度报表，所有有维度的报表上报时会自动提交智能合并流程状态。",
                    ConfigEnum.getConfigEnumDesc() + "CM024", "fi-bcm-common"),
            false, "bcm_configsetting_cm024", true, false),
    CM025("CM025", new MultiLangEnumBridge("允许强制提交组织流程状态", ConfigEnum.getConfigEnum() + "CM025", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是时, 当组织勾稽关系检查未通过时, 上级组织(视功能权限)依然可以提交组织流程状态",
                    ConfigEnum.getConfigEnumDesc() + "CM025", "fi-bcm-common"),
            false, null, true, false),
    /**
     * CM028 passes config true and isenable false. It is one of the few CM-numbered constants
     * whose isIsenable() returns false.
     */
    CM028("CM028", new MultiLangEnumBridge("合并录入节点的下级组织参与对账抵销的控制", ConfigEnum.getConfigEnum() + "CM028", "fi-bcm-common"),
            new MultiLangEnumBridge("不支持我方组织的体系：参数为是时合并录入节点的下级明细组织参与对账抵销；\n"
                    + "支持我方组织的体系：参数为是时合并录入节点下的下级合并录入组织及明细组织都参与对账并抵销，参数为否时仅最顶级合并录入组织参与对账并抵销。",
                    ConfigEnum.getConfigEnumDesc() + "CM028", "fi-bcm-common"),
            true, null, false, false),
    CM029("CM029", new MultiLangEnumBridge("智能合并自动调用勾稽检查设置", ConfigEnum.getConfigEnum() + "CM029", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为是时，智能合并完成后自动调起勾稽检查，勾稽检查需要按组织、过程循环执行；"
                    + "参数值为否时，智能合并完成后不自动调起勾稽检查，需用户自行执行勾稽检查", ConfigEnum.getConfigEnumDesc() + "CM029", "fi-bcm-common"),
            false, null, true, false),
    CM030("CM030", new MultiLangEnumBridge("不参与合并的组织是否需要展示在组织树中", ConfigEnum.getConfigEnum() + "CM030", "fi-bcm-common"),
            new MultiLangEnumBridge("该参数默认为否，即不参与合并的组织不展示在各个应用的组织树中，如果开启该参数，"
                    + "在不参与合并的组织会列示在各个应用端的组织树中。", ConfigEnum.getConfigEnumDesc() + "CM030", "fi-bcm-common"),
            false, null, true, false),
    CM031("CM031", new MultiLangEnumBridge("是否启用原币", ConfigEnum.getConfigEnum() + "CM031", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是，币别可启用原币，参数为否，不启用。", ConfigEnum.getConfigEnumDesc() + "CM031", "fi-bcm-common"),
            false, null, true, false),
    CM032("CM032", new MultiLangEnumBridge("延续分录是否可重新生成联动分录", ConfigEnum.getConfigEnum() + "CM032", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是，延续分录允许重新生成联动分录，参数为否，延续分录不允许重新生成联动分录。", ConfigEnum.getConfigEnumDesc() + "CM032", "fi-bcm-common"),
            false, null, true, false),
    CM033("CM033", new MultiLangEnumBridge("浮动报表是否显示无权限的数据记录", ConfigEnum.getConfigEnum() + "CM033", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，会显示所有数据，无权限的数据会用*显示；参数为“否”时，当用户对浮动报表行或列上的成员无权限时，不显示对应的行或列的数据。", ConfigEnum.getConfigEnumDesc() + "CM033", "fi-bcm-common"),
            false, null, true, false),

    CM034("CM034", new MultiLangEnumBridge("上报或打回报表时是否校验下级或父级单位的报表状态", ConfigEnum.getConfigEnum() + "CM034", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，上报当前组织报表，必须满足：直接下级单位报表均已完成上报；打回当前组织报表，必须满足：直接父级单位报表均未上报。"
                    + "参数为“否”时不做校验；仅当参数值为“是”时，可设置例外情景，设置为例外的情景不做校验。", ConfigEnum.getConfigEnumDesc() + "CM034", "fi-bcm-common"),
            false, null, true, false),

    CM036("CM036", new MultiLangEnumBridge("智能合并任务所有合并任务套表上报时自动提交组织流程状态", ConfigEnum.getConfigEnum() + "CM036", "fi-bcm-common"),
            new MultiLangEnumBridge("报表编制界面判断当前组织上报的套表是否为最后一个合并任务套表，是则点击套表上报同时自动提交智能合并组织流程。", ConfigEnum.getConfigEnumDesc() + "CM036", "fi-bcm-common"),
            false, null, true, false),
    CM037("CM037", new MultiLangEnumBridge("报表编制单表上报/打回时填写注释说明", ConfigEnum.getConfigEnum() + "CM037", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为是，则单表上报/打回时，需填写注释说明；参数为否，则单表上报/打回时，不需填写注释说明。", ConfigEnum.getConfigEnumDesc() + "CM037", "fi-bcm-common"),
            false, null, true, false),
    CM038("CM038", new MultiLangEnumBridge("分录提交人与审核人互斥且报表编制完成人与上报人互斥", ConfigEnum.getConfigEnum() + "CM038", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时：分录提交与审核不可为同一人且报表上报不可与编制完成为同一人，报表打回不可与编制完成为同一人。", ConfigEnum.getConfigEnumDesc() + "CM038", "fi-bcm-common"),
            false, null, true, false),
    CM039("CM039", new MultiLangEnumBridge("是否允许修改聚合算法", ConfigEnum.getConfigEnum() + "CM039", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数值为否时，聚合算法只允许在创建时修改；当参数值为是时，可以任意修改。", ConfigEnum.getConfigEnumDesc() + "CM039", "fi-bcm-common"),
            false, null, true, false),

    CM040("CM040", new MultiLangEnumBridge("生成延续分录是否自动替换失效组织", ConfigEnum.getConfigEnum() + "CM040", "fi-bcm-common"),
            new MultiLangEnumBridge("是，生成延续分录时，如原组织路径在当前期间不生效或不参与合并，则自动替换为当前合并节点下路径有效的组织。", ConfigEnum.getConfigEnumDesc() + "CM039", "fi-bcm-common"),
            false, null, true, false),
    CM041("CM041", new MultiLangEnumBridge("浮动表往来组织是否按颜色显示", ConfigEnum.getConfigEnum() + "CM041", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时：合并节点 浮动表的往来组织所在行，根据往来组织所在层级显示指定的颜色; 参数为否时: 合并节点 浮动表的往来组织所在行，无颜色显示。", ConfigEnum.getConfigEnumDesc() + "CM041", "fi-bcm-common"),
            false, "bcm_floatcolorconfig", true, false),
    CM042("CM042", new MultiLangEnumBridge("控制合并数据源为星瀚核算时，总账结账前是否允许公式、集成取数", ConfigEnum.getConfigEnum() + "CM042", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时总账结账前允许取数。",
                    ConfigEnum.getConfigEnumDesc() + "CM042", "fi-bcm-common"), true, null, true, false),
    CM043("CM043", new MultiLangEnumBridge("是否开启“关联存储成员”属性", ConfigEnum.getConfigEnum() + "CM043", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，维度管理页面中科目/过程/审计线索/我方组织/往来组织/准则/自定义维度的动态计算成员开启“关联存储成员”属性；为否时不开启；同时，我方组织不受“例外组织”影响。", ConfigEnum.getConfigEnumDesc() + "CM043", "fi-bcm-common"),
            false, "bcm_configsetting_cm021", true, false),
    CM044("CM044", new MultiLangEnumBridge("启用对账状态", ConfigEnum.getConfigEnum() + "CM044", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“否”时，不启用对账状态；当参数为“是”时，启用对账状态，同时已提交的组织自动确认对账状态。", ConfigEnum.getConfigEnumDesc() + "CM044", "fi-bcm-common"),
            false, null, true, false),
    CM045("CM045", new MultiLangEnumBridge("是否在调整抵销分录界面底部报表中展示报表数值", ConfigEnum.getConfigEnum() + "CM045", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“否”时，不展示报表数值；当参数为“是”时，展示报表数值。", ConfigEnum.getConfigEnumDesc() + "CM045", "fi-bcm-common"),
            true, null, true, false),
    CM046("CM046", new MultiLangEnumBridge("是否启用一键审核分录功能", ConfigEnum.getConfigEnum() + "CM046", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时：分录编辑界面显示“审核”按钮，支持在分录列表界面和分录编辑界面直接执行分录审核功能；"
                    + "参数为“否”时：只有【提交】状态的分录支持审核操作。", ConfigEnum.getConfigEnumDesc() + "CM046", "fi-bcm-common"),
            false, null, true, false),
    /**
     * Worked example of the flags: CM047 passes config true, form "bcm_configsetting_cm047",
     * isenable true, isGloabl false. So isConfig() is true, getForm() returns that key,
     * isIsenable() is true, and getLocalConfigData lists it. getTextConfig() returns null because
     * no eighth String is passed, even though the description mentions a default of 1000.
     */
    CM047("CM047", new MultiLangEnumBridge("设置报表中拓展数据单次显示最大行数", ConfigEnum.getConfigEnum() + "CM047", "fi-bcm-common"),
            new MultiLangEnumBridge(
                    "参数值默认为1000，最大不能超过10000；控制报表中拓展数据单次显示最大数据行数，当实际数超过参数值时，需要点击报表中的“显示更多拓展数据”按钮来显示更多数据，"
                            + "每次点击也只追加显示小于等于参数值数量的数据行。", ConfigEnum.getConfigEnumDesc() + "CM047", "fi-bcm-common"),
            true, "bcm_configsetting_cm047", true, false),

    CM048("CM048", new MultiLangEnumBridge("是否开启平衡方向", ConfigEnum.getConfigEnum() + "CM048", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数关闭时，“平衡方向”属性不显示；当参数打开时，“平衡方向”属性显示；当“平衡方向”属性有任一打开后，参数置灰不可修改。", ConfigEnum.getConfigEnumDesc() + "CM048", "fi-bcm-common"),
            false, null, true, false),
    CM049("CM049", new MultiLangEnumBridge("是否启用标准折算功能", ConfigEnum.getConfigEnum() + "CM049", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，启用标准折算功能；参数为“否”时，关闭标准折算功能。", ConfigEnum.getConfigEnumDesc() + "CM049", "fi-bcm-common"),
            true, "bcm_batchconfigsetting", true, false),
    IS_CHECK_REPORTSSTATUS("isCheckReportsStatus", new MultiLangEnumBridge("智能合并时是否提示出报表未全部上报的组织。", ConfigEnum.getConfigEnum() + "isCheckReportsStatus", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，智能合并检查下级未提交组织中报表是否已全部上报。", ConfigEnum.getConfigEnumDesc() + "isCheckReportsStatus", "fi-bcm-common"), false, null, false, false),

    IS_CONVERT_YTD("isConvertYTD", new MultiLangEnumBridge("设置折算前数为空时是否执行折算逻辑", ConfigEnum.getConfigEnum() + "isConvertYTD", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，折算前数为空执行折算。", ConfigEnum.getConfigEnumDesc() + "isConvertYTD", "fi-bcm-common"), false, null, false, false),
    /**
     * ISPSKIPRPTPROMPT ends with true, so it sits in the global list, while the surrounding
     * IS_CONVERT_YTD and IS_CONVERT_EXTEND are local.
     */
    ISPSKIPRPTPROMPT("isPskipRPTPrompt", new MultiLangEnumBridge("未编制报表跳过提示", ConfigEnum.getConfigEnum() + "isPskipRPTPrompt", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，报表编制完成，未编制的报表无需提示", ConfigEnum.getConfigEnumDesc() + "isPskipRPTPrompt", "fi-bcm-common"), false, null, false, true),
    IS_CONVERT_EXTEND("isConvertExtend", new MultiLangEnumBridge("智能合并是否折算拓展维数据", ConfigEnum.getConfigEnum() + "isConvertExtend", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，智能合并折算拓展维数据，默认否。", ConfigEnum.getConfigEnumDesc() + "isConvertExtend", "fi-bcm-common"), false, null, false, false),
    /**
     * The description speaks of values "0", "1" and "2". The constant is built with the
     * seven-argument constructor, so textConfig is null and no default text is recorded in this
     * enum.
     */
    IS_CHECK_ORG_DISPOSAL("isCheckOrgDisposal", new MultiLangEnumBridge("被处置组织不参与对账的起始期间设置", ConfigEnum.getConfigEnum() + "isCheckOrgDisposal", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为“0”时，处置的下一期起不参与对账；参数值为“1”时，处置的当期起不参与对账；参数值为“2”时，处置的下一年起不参与对账。", ConfigEnum.getConfigEnumDesc() + "isCheckOrgDisposal", "fi-bcm-common"), false, null, false, false),
    IS_P_ENABLE_PERM_TIME("isPEnablePermTime", new MultiLangEnumBridge("是否开启权限接口耗时", ConfigEnum.getConfigEnum() + "isPEnablePermTime", "fi-bcm-common"),
            new MultiLangEnumBridge("参数值为“是”时，开启耗时,默认否", ConfigEnum.getConfigEnumDesc() + "isPEnablePermTime", "fi-bcm-common"), false, null, false, true),
    IS_CHK_STATUS_IGNORE_SCHEME("isTPChkStausIgnoreScheme", new MultiLangEnumBridge("勾稽状态是否忽略组织视图", ConfigEnum.getConfigEnum() + "isTPChkStausIgnoreScheme", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，状态表中忽略组织视图字段。", ConfigEnum.getConfigEnumDesc() + "isPEnablePermTime", "fi-bcm-common"), false, null, false, true),
    /**
     * Text-default constant: getTextConfig() returns "20000". The flags are config true, isenable
     * false and isGloabl true. P_DATA_PERM_REPORT_LIMIT below has the same layout with the same
     * default text.
     */
    P_SYSTEM_PERM_REPORT_LIMIT("PSystemPermReportLimit", new MultiLangEnumBridge("功能权限报告查询上限", ConfigEnum.getConfigEnum() + "PSystemPermReportLimit", "fi-bcm-common"),
            new MultiLangEnumBridge("功能权限报告查询上限，默认为20000条，只能输入正整数。", ConfigEnum.getConfigEnumDesc() + "PSystemPermReportLimit", "fi-bcm-common"), true, null, false, true, "20000"),
    P_DATA_PERM_REPORT_LIMIT("PDataPermReportLimit", new MultiLangEnumBridge("数据权限报告查询上限", ConfigEnum.getConfigEnum() + "PDataPermReportLimit", "fi-bcm-common"),
            new MultiLangEnumBridge("数据权限报告查询上限，默认为20000条，只能输入正整数。", ConfigEnum.getConfigEnumDesc() + "PDataPermReportLimit", "fi-bcm-common"), true, null, false, true, "20000"),
    IS_P_HIDE_USER_GROUP_BUTTON("isPHideUserGroupButton", new MultiLangEnumBridge("用户组按钮是否隐藏", ConfigEnum.getConfigEnum() + "isPHideUserGroupButton", "fi-bcm-common"),
            new MultiLangEnumBridge("当为是时，用户分配用户组/用户组分配用户功能按钮不可见。当为否时，可见。", ConfigEnum.getConfigEnumDesc() + "isPHideUserGroupButton", "fi-bcm-common"), false, null, false, true),
    IS_CHK_STATUS_SYNC_UPDATE("isChkStatusSyncUpdate", new MultiLangEnumBridge("勾稽状态是否同步更新", ConfigEnum.getConfigEnum() + "isChkStatusSyncUpdate", "fi-bcm-common"),
            new MultiLangEnumBridge("当为是时，勾稽状态同步更新；当为否时，勾稽状态异步更新。", ConfigEnum.getConfigEnumDesc() + "isChkStatusSyncUpdate", "fi-bcm-common"), true, null, false, false),
    IS_P_ENABLE_GRANT_PERM("isPEnableGrantPerm", new MultiLangEnumBridge("是否开启分配权", ConfigEnum.getConfigEnum() + "isPEnableGrantPerm", "fi-bcm-common"),
            new MultiLangEnumBridge("为“是”时，数据权限列表与成员权限授权不再过滤“体系管理员”，有相关体系功能权限都可见,默认为”否”。", ConfigEnum.getConfigEnumDesc() + "isPEnableGrantPerm", "fi-bcm-common"), false, null, false, true),
    IS_BACK_NOT_CHECK_MERGE("isBackCheckOrgIsMerge", new MultiLangEnumBridge("打回只校验参与合并节点的父级流程状态参数", ConfigEnum.getConfigEnum() + "isBackCheckOrgIsMerge", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，组织多个节点共享时，流程打回只校验参与合并的父级组织流程状态。", ConfigEnum.getConfigEnumDesc() + "isBackCheckOrgIsMerge", "fi-bcm-common"), false, null, false, false),
    IS_NOTICE_BY_REMINDER("isNoticeByReminder", new MultiLangEnumBridge("智能合并列表工具栏“催报”启用开关", ConfigEnum.getConfigEnum() + "isNoticeByReminder", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“是”时，显示“催报”；默认值为”否“。", ConfigEnum.getConfigEnumDesc() + "isNoticeByReminder", "fi-bcm-common"), false, null, false, false),
    /**
     * The semicolon after this last constant closes the constant list. Adding a constant after it
     * would require moving that semicolon. Every constant above is returned by values(), and so by
     * the two list methods and the lookup, in declaration order.
     */
    IS_NOTICE_BY_MERGE("isNoticeByMerge", new MultiLangEnumBridge("执行智能合并完成时，给执行计算的组织发送消息通知", ConfigEnum.getConfigEnum() + "isNoticeByMerge", "fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“是”时，发送消息通知；默认值为”否“。", ConfigEnum.getConfigEnumDesc() + "isNoticeByMerge", "fi-bcm-common"), false, null, false, false);
    /**
     * Lookup key matched case-insensitively by getConfigDataByNumber. It also serves as the suffix
     * of both resource keys.
     */
    private String number;
    private String name;
    private String description;
    /**
     * The initializer false is always overwritten, because every constructor assigns this field
     * from its argument.
     */
    private boolean config = false;//判断是否控制显示与否的参数 false：不控制；true：控制
    /**
     * Holds a form key such as "bcm_batchconfigsetting", or null for most constants. getForm()
     * returns it unchanged.
     */
    private String form;
    /**
     * The field initializer runs first, but each constructor then assigns the passed value, so the
     * stored flag is always the constructor argument. For example, it is false for P002 and CM002.
     */
    private boolean isenable = true;//是否启用
    /**
     * This flag alone decides whether a constant is returned by getGlobalConfigData or by
     * getLocalConfigData. Each constant lands in exactly one of the two lists.
     */
    private boolean isGloabl = false;// 是否是全局参数[体系级]
    // 文本型参数的默认值
    private String textConfig;
    /**
     * Boolean.FALSE is auto-unboxed into the primitive. No constant declared here passes true, so
     * isExceptOrg() returns false for all of them.
     */
    private boolean isExceptOrg = Boolean.FALSE; // 是否“例外组织”不生效的参数
    /**
     * Name bridge built with the key "ConfigEnum_" + number. getName and getZhCnName read from it.
     */
    private MultiLangEnumBridge configName;
    /**
     * Description bridge built with the key "ConfigEnum_des_" + number. getDescription and
     * getZhCnDescription read from it.
     */
    private MultiLangEnumBridge configDescription;

    /**
     * Text-default constructor. It forwards everything to the full constructor and fixes
     * isExceptOrg to false. It is chosen by DIM_MAX_COUNT and the two report-limit constants
     * because their eighth argument is a String.
     */
    ConfigEnum(String number, MultiLangEnumBridge configName, MultiLangEnumBridge configDescription, boolean config, String form, boolean isenable, boolean isGloabl, String textConfig) {
        this(number, configName, configDescription, config, form, isenable, isGloabl, textConfig, Boolean.FALSE);
    }

    /**
     * Full constructor, where every non-deprecated path ends. It assigns each bridge and flag
     * exactly once and does not validate any argument. A null number would only fail later, when
     * getConfigDataByNumber calls getNumber().equalsIgnoreCase on it.
     */
    ConfigEnum(String number, MultiLangEnumBridge configName, MultiLangEnumBridge configDescription, boolean config, String form, boolean isenable, boolean isGloabl, String textConfig, boolean isExceptOrg) {
        this.number = number;
        this.configName = configName;
        this.configDescription = configDescription;
        this.config = config;
        this.form = form;
        this.isenable = isenable;
        this.isGloabl = isGloabl;
        this.textConfig = textConfig;
        this.isExceptOrg = isExceptOrg;
    }

    /**
     * Variant that takes an explicit isExceptOrg while forcing textConfig to null. It differs from
     * the text-default constructor by the type of its eighth argument, boolean instead of String.
     */
    ConfigEnum(String number, MultiLangEnumBridge configName, MultiLangEnumBridge configDescription, boolean config, String form, boolean isEnable, boolean isGlobal, boolean isExceptOrg) {
        this(number, configName, configDescription, config, form, isEnable, isGlobal, null, isExceptOrg);
    }

    /**
     * Seven-argument constructor used by most constants. It passes a null text default to the
     * text-default constructor, which in turn fixes isExceptOrg to false. Such constants therefore
     * end with textConfig null and isExceptOrg false.
     */
    ConfigEnum(String number, MultiLangEnumBridge configName, MultiLangEnumBridge configDescription, boolean config, String form, boolean isenable, boolean isGloabl) {
        this(number, configName, configDescription, config, form, isenable, isGloabl, null);
    }


    @Deprecated
    ConfigEnum(String number, String name, String description, boolean config, String form, boolean isenable, boolean isGloabl) {
        this(number, name, description, config, form, isenable, isGloabl, null);
    }

    @Deprecated
    ConfigEnum(String number, String name, String description, boolean config, String form, boolean isenable, boolean isGloabl, String textConfig) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.config = config;
        this.form = form;
        this.isenable = isenable;
        this.isGloabl = isGloabl;
        this.textConfig = textConfig;
    }


    /**
     * Streams values() in declaration order and keeps constants whose isGloabl() is true. A new
     * list is collected on every call. CM01 is first in the result, and CM001 is absent because
     * its last argument is false.
     */
    public static List<ConfigEnum> getGlobalConfigData() {
        return Arrays.stream(ConfigEnum.values()).filter(ConfigEnum::isGloabl).collect(Collectors.toList());
    }

    /**
     * Exact complement of getGlobalConfigData over values(), also in declaration order.
     * IS_CALSTAGING is the first element. Concatenating both results would contain every constant
     * once.
     */
    public static List<ConfigEnum> getLocalConfigData() {
        return Arrays.stream(ConfigEnum.values()).filter(configEnum -> !configEnum.isGloabl()).collect(Collectors.toList());
    }

    /**
     * Scans values() in declaration order and returns the first constant whose number equals
     * configNumber ignoring case. For example, "cm047" and "CM047" both return CM047. When nothing
     * matches, Optional.get() throws NoSuchElementException, which is caught here. The method then
     * returns CM01, so the result is never null. A null argument also ends in CM01, because
     * equalsIgnoreCase(null) is false for every constant.
     */
    public static ConfigEnum getConfigDataByNumber(String configNumber) {
        try {
            return Arrays.stream(ConfigEnum.values()).filter(configEnum -> configEnum.getNumber().equalsIgnoreCase(configNumber)).findFirst().get();
        } catch (Exception e) {
            return CM01;
        }
    }

    public String getNumber() {
        return number;
    }

    /**
     * Delegates to the name bridge's loadKDString(). The text therefore depends on that bridge and
     * its "ConfigEnum_" + number key, not on the name field.
     */
    public String getName() {
        return this.configName.loadKDString();
    }

    /**
     * Reads getDescription() from the name bridge, not from the description bridge.
     * getZhCnDescription is the counterpart for the description bridge.
     */
    public String getZhCnName() {
        return configName.getDescription();
    }

    /**
     * Delegates to the description bridge's loadKDString(), whose key is "ConfigEnum_des_" +
     * number.
     */
    public String getDescription() {
        return this.configDescription.loadKDString();
    }

    /**
     * Returns the description bridge's getDescription() value, with no call to loadKDString().
     */
    public String getZhCnDescription() {
        return this.configDescription.getDescription();
    }

    public boolean isConfig() {
        return config;
    }

    /**
     * May return null; most constants pass no form key.
     */
    public String getForm() {
        return this.form;
    }

    /**
     * Returns the isenable constructor argument as stored. For example, it is true for CM01 and
     * false for P002.
     */
    public boolean isIsenable() {
        return isenable;
    }

    /**
     * Used as the method reference that filters getGlobalConfigData, and negated in
     * getLocalConfigData.
     */
    public boolean isGloabl() {
        return isGloabl;
    }

    /**
     * Null for every constant except the three built with a trailing String, which return "0" or
     * "20000".
     */
    public String getTextConfig() {
        return textConfig;
    }

    /**
     * Returns a literal, so the constant arguments above can call it during class initialization.
     * The result is the name-key prefix, giving for example "ConfigEnum_P001".
     */
    private static String getConfigEnum() {
        return "ConfigEnum_";
    }

    /**
     * Description-key prefix, called the same way as getConfigEnum. For example, it yields
     * "ConfigEnum_des_P001" for P001.
     */
    private static String getConfigEnumDesc() {
        return "ConfigEnum_des_";
    }


    /**
     * Returns false for every constant declared in this enum, since none passes true for this
     * flag.
     */
    public boolean isExceptOrg() {
        return isExceptOrg;
    }
}

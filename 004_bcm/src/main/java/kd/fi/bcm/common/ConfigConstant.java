/*
 * Holds the string keys for configuration parameters, each as a public constant so callers share
 * one spelling. The Chinese comments describe most keys as on/off switches; a few name sizes,
 * limits, a precision or a timeout in seconds. MAX_NUMBER_COUNT is the only int field, while every
 * other field is a String key.
 */
package kd.fi.bcm.common;

/**
 * The values do not follow one pattern. Some are codes such as CM001 or P001, while others are
 * camel-case words whose casing and prefix differ from the field name: IS_INTEGRATION_RESET holds
 * "IntegrationReset" and IS_BATCH_DISTRIBUTE holds "IsBatchDistribute". A new key needs a value no
 * other field here uses, because two fields with the same value cannot be told apart by code that
 * only receives the string. Every field is a static final compile-time constant, so Java copies
 * its value into the classes that use it. A changed value therefore takes effect only after those
 * classes are recompiled.
 */
public class ConfigConstant {

    /** 是否启用P类配置参数 */
    public final static String CM01 = "CM01";

    /** 是否启用P类配置参数 全局配置不区分模型 */
    public final static String CM02 = "CM02";

    /** 是否跳过 OLAP 元数据重复性检查，默认不勾选。当出现 OLAP 点击保存报错（已存在同名字段）不能保存的情况，可勾选此参数 */
    public final static String CM03 = "CM03";

    /** 启用财务报表多次分配 */
    public final static String CM001 = "CM001";

    /** 期间设置支持执行下级节点上报 */
    public final static String CM002 = "CM002";

    /** 启用公允借款利率 */
    public final static String CM003 = "CM003";
    
    /** 借款借款合同关联会计科目，按明细勾稽，取数参数配置 */
    public final static String CM005 = "CM005";

    /**
     * 融合视图参数 */
	public final static String CM004 = "CM004";
	
	/**
         * 勾稽设置中明细勾稽会计科目引入附属成员
         */
    public final static String CM006 = "CM006";
    
    /**
     * 检查会计科目名称和编码重复性
     */
 	public final static String CM007 = "CM007";
 	
 	/**
     * 预置审计调整类型和审计数据录入是否关联
     */
 	public final static String CM008 = "CM008";

    /**
     * 检查公司是否已合并是否检查所属公司的上期数 */
    public final static String CM009 = "CM009";

    /**
     * 全局公允参数
     */
    public final static String CM010 = "CM010";

    /**
     * 年报年初数维护 */
    public final static String CM011 = "CM011";

    /**
     * 数据源取数增强，除了调用“取数”操作计算接口取数时，往期对应方案会触发调用退回重算外，其余情况不调用退回重算；放开此取数增强控制参数
     */
    public final static String CM012 = "CM012";


    /** 启用期初余额单据 */
    public final static String CM014 = "CM014";

    /** 启用合同申请单调整行业分类等字段隐藏 */
    public final static String CM015 = "CM015";
    
    /** 启用leader接口 */
    public final static String CM016 = "CM016";
    
    /** 启用公允研究期间单据 */
    public final static String CM017 = "CM017";
    
    /** 一次性分摊调整是否切表 */
    public final static String CM018 = "CM018";
    
    /** 事项配置初始化 */
    public final static String CM019 = "CM019";

    /** 一次性分摊调整是否启用新逻辑 */
    public final static String CM020 = "CM020";

    /** 借款协议期初单据 */
    public final static String CM021 = "CM021";

    /** 借款协议期初单据是否启用到期日 */
    public final static String CM022 = "CM022";
    
    /** 资源分析切表 */
    public final static String CM024 = "CM024";
     /** 启用接口还原逻辑 */
    public final static String CM025 = "CM025";
    
    /** 公司级关联交易勾稽 */
    public final static String CM026 = "CM026";

    /** 配置事件提醒是否可用 */
	public static final String CM027 = "CM027";
	
	/*启用WebSocket*/
	public static final String CM028 = "CM028";

    /** 启用整合提交实时情况 */
	public static final String CM029 = "CM029";
	
	/** 抵消分录保留字段 */
	public static final String CM030 = "CM030";

    /** 拷贝成员保留切表 */
    public static final String CM031 = "CM031";

    /** 二级租户:套打次方案报表，是否显示最新历史报表 */
    public static final String CM032 = "CM032";
    
    /** 不启用公允余额 */
    public static final String CM033 = "CM033";
    /** 企业需求公司percent管理 */
    public static final String CM034 = "CM034";

    /** 控制看板上关联报表数量 */
    public static final String CM036 = "CM036";
	/** 显示公司合并中的合并内容列*/
    public static final String CM037 = "CM037";
    /** 显示简化版的界面布局（子公司管理） */
    public static final String CM038 = "CM038";
	/** 公司合并提交报错时，子公司变更是否转移到下一公司变更 */
    public static final String CM039 = "CM039";
    /** 个性化陈列改造*/
    public static final String CM040 = "CM040";
    /** 启用单据期末模板追溯*/
    public static final String CM041 = "CM041";
    /** 启用单据合并日志记录进度*/
    public static final String CM042 = "CM042";
    /** 启用跨异币种还原调汇调整控制根指标*/
    public static final String CM043 = "CM043";
	/** 二级租户：微出品抵销分录是否显示WBS维度。WBS维度：管控等级作为业务错帐的维度*/
    public static final String CM044 = "CM044";
    /** 启用任务裁剪功能*/
    public static final String CM045 = "CM045";
    /** 启用编制中回算导致不重要环节导致工作流无法按概要配置推送功能*/
    public static final String CM046 = "CM046";
    /** 启用控制是否将2个连续的空格转换回1个，除非是单个关键字（这里就是$符号或self后跟着2个空格），否则原来的2个空格调整为1个*/
    public static final String CM047 = "CM047";
    /** 启用公式解析时 跳出遍历，只计算公式本身（包括维度公式），不计算依赖的上下级节点的维度公式*/
    public static final String CM048 = "CM048";

    /** 启用合并报表批量上报功能 */
    public final static String CM049 = "CM049";

	/** 是否允许批量编辑共享成员 */
	public static final String IS_EDIT_SHARE_MEMBER = "isEditShareMember";

	/** 是否跳过主实体下的维度成员OLAP检查 */
	public static final String IS_SKIP_OLAP_CHECK = "isSkipOlapCheck";

	/** 是否开启合并计算批量参数  */
	public static final String IS_OPEN_BATCH_CAL = "isOpenBatchCal";

	/** 按合并顺序计算 */
	public static final String IS_CALCULATE_BY_ORDER = "isCalculateByOrder";

	/** 牵动重算   */
	public static final String IS_CALCULATE_BY_RECAL = "isCalculateByReCal";
	
	/** 公司合并启用参数：只显示当期合并中的期间卡片 */
	public final static String IS_ONLYSHOW_BEFCURPERIOD = "isOnlyShowBefCurPeriod";

	/** 是否允许值导入没有映射关系的维度成员 */
	public static final String IS_ALLOW_IMP_NONSTATUTORYVIEW = "isAllowImpNonStatutoryView";

	/** 集成取数是否允许总账未结账取数 */
	public static final String IS_ALLOW_FETCHINGDATA_BEFORE_GLCLOSING = "isAllowFetchingDataBeforeGLClosing";

    /** 启用租户维度成员数量控制参数  */
    public static final String DIM_MAX_COUNT="dimMaxCount";


	/** 所有异常都提示 */
	public final static String P001 = "P001";

	/** 自定义单据取数保存时直接生成计算单 */
	public static final String P002 = "P002";
	
	/** 自定义报表取数计算接口的日志开关-接口耗时、参数、返回结果 */
	public static final String P003 = "P003";

	/** 公允单据配置金额进行验证 */
	public static final String P004 = "P004";

	/** 动态sql */
	public static final String isSupportDML = "isSupportDML";
	
	/** 不跳过数据源构成主体为空的主体 */
	public static final String notSkipNoDataOrg = "notSkipNoDataOrg";

    /** 启用竞赛合并 */
    public static final String updateMergeStatus = "updateMergeStatus";

    /** 是否进行调整规则校验  */
    public static final String IS_SUPPORT_CHECK_ADJ_RULE = "isSupportCheckADJRule";

	/**
	 * 使用三级租户
	 */
	public static final String P005 = "P005";

	/*
	 * 动态sql 允许参数最大个数 >> 56
	 */
	public final static int MAX_NUMBER_COUNT = 56;

	/*
	 * MQ异步计算上层预制
	 */
	public final static String IS_OPENMQCAL = "isOpenMQCal";
	
	/** 启用数据追溯 */
	public final static String IS_OPEN_DATATRACE = "isOpenDataTrace";
	
	/** 集成平台数据转换使用隐藏的溢出值维度排序  */
	public final static String IS_DATATRANS_USEDIMMAPORDER = "isDataTransUseDimMapOrder";

	/** 集成平台支持新建连接器 */
	public final static String IS_SUPPORT_NEWLINK = "isSupportNewLink";

	/** 集成行数参数 */
	public static final String INTEGRATION_LINE_SIZE = "IntegrationLineSize";

	/** 集成最大数量参数 */
	public static final String INTEGRATION_MAX_SIZE = "IntegrationMaxSize";

	/** 集成中断匹配参数 */
	public static final String INTEGRATION_BREAK_MATCH = "IntegrationBreakMatch";

	/** 集成使用指标编码参数 */
	public static final String INTEGRATION_USER_INDEXCODE = "IntegrationUserIndexcode";

	/** 是否批量分发 */
	public static final String IS_BATCH_DISTRIBUTE = "IsBatchDistribute";

	/** 数据集成不写映射追踪 */
	public static final String DI_NOTWRITEMAPPINGTRACE = "di_notWriteMappingTrace";
	
	/** 是否支持一键还原 */
	public static final String IS_INTEGRATION_RESET = "IntegrationReset";

	/** 一键还原任务支持百万级以上 */
	public static final String IS_INTEGRATION_RESET_NUM = "isIntegrationResetNum";

	/** 是否使用特殊服务处理数据平台映射 */
	public static final String IS_USE_SPECIAL_SERVICE = "isUseSpecialService";
	
	/** 单据和容器模式,维度映射、维度映射设置、设置溢出值映射、设置底稿维度映射是否支持新页面进行维护
	 *  false 关闭 true：开启
	 * */
	public static final String IS_NEW_DIMMAPPING = "isPShowNewDimMapping";
	
	/** 启用新的我的报表入口 */
	public final static String IS_SUPPORT_NEW_MYTEMPLATE = "isSupportNewMytemplate";
	
	/** 启用全量浮动设置支持显示未选维度的浮动成员 */
	public static final String IS_SHOW_ALL_FLOAT_MEMBER = "isShowAllFloatMember";
	
	/** 启用动态公式中显示同一份报表的其他方案中的同源公式  */
	public static final String IS_SHOW_SYNSC_FORMULAS = "isShowSynscFormulas";
	
	/** 数据填报模板启用参数"集成平台数据映射集成不匹配数据是否添单填写"，开启后集成后不匹配的数据将追加到单据第一页中；不开启时，不匹配数据将在底稿最后填写*/
	public final static String IS_JOINORG_TOSEQ = "isJoinOrgToSeq";
	
	/** 启用过程表主实体是否存在不用记录的成员，去除异常日志*/
	public final static String IS_SILENTMEM = "isSilentMem";
	
	/** 启用浮动维度差异提示去除*/
	public final static String IS_NOTIP_FLOATMEM = "isNoTipFloatMem";
	
	/** 变动环节切表 */
	public final static String IS_CUT_TABLE = "isCutTable";

	/** 单据培训演示(数据集成单据关闭庞大的校验) */
	public static final String IS_CON_INPUT = "isConInput";

	/** 单据培训演示(关闭单据锁、输入校验等操作) */
	public static final String IS_CON_INPUT_WITHOUT_DIM = "isConInputWithOutDim";
	
	/**是否启用合并信息表*/
	public final static String IS_OPEN_MERGEINFOSTRUCT = "isMergeInfoStruct";
	
	/** 批量加载缓存 */
	public static final String DCSIZE = "dcsize";

	/** 查询加载参数 */
	public static final String QUERYPARAM_SIZE = "queryParamSize";

	/** 是否支持分阶段计算 */
	public static final String IS_CALSTAGING = "isCalStaging";

	/** 是否启用数据校验批量校验 */
	public static final String BATCHSIZE = "batchSize";

	/** 是否支持现金流量单据撤销 */
	public static final String ISSUPPORTUNDO = "isSupportUndo";

	/** 数据校验的精度 */
	public static final String CHECK_RECORD_SCALE = "checkScale";
	/** 取数控制参数 启用检测底稿期初数优先配置总账是否结账 */
	public static final String IS_CHECK_TOTAL_DIFF_FIRST = "isCheckTotalDiffFirst";
	
	
	/** 待转换公式调试控制参数*/
	public static final String CVT_DEBUG_PARAM = "cvtDebugParam";
	
	/** 公式计算错误日志已开关级别*/
	public static final String CAL_ERROR_LOG_LEVEL="calErrorLogLevel";
	
	/** 走老版本合并*/
	public final static String IS_REMOTE_VERSION = "isRemoteVersion";
	
	/** 启用调整模块 */
	public final static String IS_OPEN_ADJUST = "isOpenAdjust";

	
	/** 启用调整模块后 具体的参数名称  */
	
	/** eliminate_adjust相关参数
	 * 	手动调整忽略权限校验*/
	public final static String IS_ADJUST_HIERARCHY_IC = "isAdjustHierarchyIC";
	
	
	/** post_disposal相关参数
	 * 届末处置数据是否校验底稿公司+模板对应的层级*/
	public final static String IS_CHECK_ORG_DISPOSAL = "isCheckOrgDisposal";
	/** global_default_adjust
	 * 全局默认值状态下自动把校验不通过的提交按钮修改为重算*/
	public final static String IS_GLOBAL_DEFAULT_VALUE = "isGlobalDefaultValue";
	
	/**
	 * 启用导出数据到数据库 
	 */
	public static final String IS_OPEN_DB_EXPORT = "isOpenDbExport";

	/**
	 * 启用自动校验，开启逐条校验报表校验表
	 */
	public static final String IS_SINGLE_CHKCHECK = "isSingleChkCheck";

	/**
	 * 启用模板提交关联底稿提交状态
	 */
	public static final String IS_CHECK_REPORTSSTATUS = "isCheckReportsStatus";

	/**
	 * 报表检查关联报表关联检查
	 */
	public static final String IS_ALLOW_LINKREPORT = "isAllowLinkReport";

	/**
	 * 报表检查_关联报表_按属性
	 */
	public static final String IS_LINKREP_BYATTR =  "isLinkRepByAttr";
	
	/** 是否显示RPA */
	public static final String IS_SHOW_RPA = "isShowRPA";

	/** 启用外部合并接口 */
	public static final String IS_SHOW_EXTMERGE = "isSupExtMerge";

	/** 新建权限策略时是否支持权限交叉，若不支持，则筛选完成后不能更改模型 */
	public static final String IS_USE_PERMISSION_CROSS = "isUsePermCross";
	
	/** 检索olap时一次查询的条数最大值 */
	public static final String CHECK_OLAP_BATCHSIZE="checkQueryOlapBatchSize";
	
	/** 简单公式配置 是否将0成员和空值的报表数据区别对待 */
	public static final String ISDISTINGUISH0ANDNULL = "isDistinguish0AndNull";
	
	/** 简单公式配置 是否不打印公式推送跳过的报表 */
	public static final String ISPSKIPRPTPROMPT = "isPskipRPTPrompt";
	
	/** 表格单元格数量上限 */
	public static final String Cell_Max_Limit = "sheetCellMaxLimit";
	
	/** 是否启用存量转换YTD */
	public static final String IS_CONVERT_YTD = "isConvertYTD";
	
	/** 检查公式是否跳过数据源数据的检查  */
	public static final String IS_SKIP_DS_CHECK = "isSkipDataSourceCheck";
	
	/** 是否只转扩展属性 */
	public static final String IS_CONVERT_EXTEND = "isConvertExtend";
	
	/** 权限分配列表 分配权限前是否检查分配对象开启时间、关闭时间和权限有效时间的校验 */
	public static final String IS_P_ENABLE_PERM_TIME = "isPEnablePermTime";
	
	/** 是否启用底稿上的excle公式计算 */
	public static final String IS_TP_ENABLEEXCELFORMULA = "isTPEnableExcelFormula";
	
	/** 报表上报对比页面是否显示我的任务或我的工作项 */
	public static final String IS_SHOW_REPORTTASK = "isTPShowReportTask";

	/** 是否开启外币层级汇总追平调整 */
	public static final String IS_OPEN_EXT_DT_CORRECT = "isOpenExtDtCorrect";

	/** 融合查询表上查复校验状态时，是否跳过模板对账方案的校验 */
	public static final String IS_CHK_STATUS_IGNORE_SCHEME = "isTPChkStausIgnoreScheme";

	/** 是否启用校验状态同步更新功能 */
	public static final String IS_CHK_STATUS_SYNC_UPDATE = "isChkStatusSyncUpdate";

	/** 融合查询表模板录入条目时是否不允许走导入校验  */
	public static final String IS_ENT_ALLOW_IMP_HIER = "isEntAllowImpHier";

	/** 融合查询表模板录入条目时单个格式组支持录入单元格个数  */
	public static final String CHECK_TMPL_ENTRY_GROUP_SIZE = "checkTmplEntryGroupSize";

	/**   融合查询表 系统维度管理视图根据用户权限分配：限制报表填报页面-复选框显示所有需要填报、补充数据报表  */
	public static final String P_SYSTEM_PERM_REPORT_LIMIT = "PSystemPermReportLimit";

	/**   融合查询表 数据维度管理 按报表填报你分配权限：报表填报组件上，权限分配列表，增加：报表名称、报表类型、报表类型、报表结束时间、是否需补充数据、是否需要填报检索的列，且可以按此些字段筛选尽量多的数据筛选  */
	public static final String P_DATA_PERM_REPORT_LIMIT = "PDataPermReportLimit";

	/**   融合查询表 用户权限分配：用户分配弹出框，隐藏“系统维度管理”、“数据维度管理”对应的分配按钮  */
	public static final String IS_P_HIDE_USER_GROUP_BUTTON = "isPHideUserGroupButton";

	/**   是否通过事项提醒发送通知  */
	public static final String IS_NOTICE_BY_REMINDER = "isNoticeByReminder";

	/**   融合查询表 合并日志记录进度时，是否通知工作流消息和事项提醒  */
	public static final String IS_NOTICE_BY_MERGE = "isNoticeByMerge";

	/**   融合查询表 合并日志记录进度时，同步更新事项提醒  */
	public static final String IS_CONVERT_ORGRELAPROCESSMEMB = "isConvertOrgRelaProcessMemb";

	/**   融合查询表 自定义检索中的超时时间，单位秒  */
	public static final String TIME_OUT_SECONDS = "timeoutSeconds";

	/**   融合查询表 融合指标页面 权限分配列表 是否开放设置共享权限  */
	public static final String IS_P_ENABLE_GRANT_PERM = "isPEnableGrantPerm";

	/** 融合查询表 分摊添加页面 分摊项是否开放黑名单  */
	public static final String IS_P_ENABLE_BLACK_LIST = "isPEnableBlackList";

	/** 融合查询表 权限分配页面支持权限转赠未生效，参数传递最小任务节点  */
	public static final String IS_SEND_SERVICEPARAM = "isSendServiceParam";

	/** 融合查询表 权限分配页面支持根据重复浮动维度ID获取浮动维度  */
	public static final String IS_P_SHOWONE_REPEAT_FLOAT_DIM = "isPShowOneRepeatFloatDim";
	
	/** 融合查询表 权限分配未生效时，是否检查当前主体是否已合并  */
	public static final String IS_BACK_NOT_CHECK_MERGE = "isBackCheckOrgIsMerge";
	
	/** 融合查询表   映射匹配条目要算出计算公式，最多可返回条目数 */

	public static final String Max_Match_Count = "maxMatchCountLimit";
	
	/** 司法公式解析新增控制参数，是否同步行维和列维的参数 */
	public static final String IS_ANALYSIS_SYNC_ROWCOLDIM = "isAnalysisSyncRowcoldim";
	
	/** 启用经典版我的报表入口*/
	public final static String IS_SHOW_OLDTASK = "isPShowOldTask";

}

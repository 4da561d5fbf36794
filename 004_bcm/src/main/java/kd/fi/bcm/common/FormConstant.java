/*
 * Holds string keys, plus six small int values, that other code refers to by name instead of
 * repeating literals. Every field is a public static final constant set from a literal or from
 * other constants joined with a dotted suffix. For example, FORM_TEMPLATE_COLENTITY expands to
 * bcm_templateentity.areapositionentry.colmembdetail. Each field is therefore a compile-time
 * constant that javac copies into every class that reads it, so a changed value reaches a caller
 * only after that caller is recompiled. Quite a few differently named fields hold the same text,
 * and code that tests for one of them also matches the others. The class is final and its single
 * constructor throws, so no instance is ever created.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description: 单据常量类
 */
public final class FormConstant {
    /**
     * 应用主页
     */
    public static final String APP_HOME = "bcm_apphome";
    /**
     * Its value starts with report_ and ends with _new rather than following the bcm_ pattern of
     * APP_HOME, so code that picks out keys by the bcm_ prefix will not include it and has to name
     * it explicitly.
     */
    public static final String RPT_APP_HOME = "report_apphome_new";

    /**
     * Holds the same text as FORM_DMBCMMODEL further down. Strings compare by content, so a test
     * against either name accepts both. A switch statement cannot use both as case labels, because
     * two equal constant labels are a compile error.
     */
    public static final String FORM_MODEL_ENTITY = "bcm_model";
    /**
     * Differs from FORM_MODELVIEW on the next line only in its leading eb_ versus bcm_. A slip in
     * that prefix quietly selects the other key rather than failing to compile.
     */
    public static final String FORM_EB_MODELVIEW = "eb_modelview";
    public static final String FORM_MODELVIEW = "bcm_modelview";
    /**
     * The literal ends in upload. A text search for the word used in the constant's name will not
     * find where this value is used through the literal itself.
     */
    public static final String FORM_MODEL_IMPORT = "bcm_model_upload";
    /**
     * Same text as FORM_BCM_QUERY_MAINPAGE declared near the end. If only one of the two literals
     * is edited, the names stop being interchangeable, and any code that mixes them no longer
     * agrees.
     */
    public static final String FORM_QUERY_MAINPAGE = "bcm_query_mainpage";
    /**
     * Shares the bcm_query_ prefix with FORM_QUERY_MAINPAGE, so a startsWith test on bcm_query_
     * matches both while an exact comparison tells them apart.
     */
    public static final String FORM_QUERY_RESULT = "bcm_query_result";
    public static final String FORM_USERSELECT_ENTITY = "bcm_userselect";
    /**
     * Base text for five dotted keys declared just below: page, page-property, filter, view-point
     * and area-position. Through the area-position key it also feeds the column and row keys, so
     * editing this literal changes seven other constants at once.
     */
    public static final String FORM_TEMPLATE_ENTITY = "bcm_templateentity";
    /**内建环境报表模板参数设置*/
    public static final String FORM_REPORTDATA_SETING = "bcm_reportdata_seting";
    /**
     * Begins with bcm_sync_, which no other value here shares, so a prefix match on it selects
     * only this key.
     */
    public static final String FORM_SYNC_FORMULAS_REPORT = "bcm_sync_formulas_report";
    public static final String FORM_FLOAT_SORTSETTING = "bcm_float_sortsetting";
    /**
     * Begins with bcm_template but not with bcm_templateentity. Prefix tests aimed at the dotted
     * template keys below therefore do not pick it up.
     */
    public static final String FORM_TEMPLATE_ENTITY_F7 = "bcm_templatef7";
    /**
     * Same tail as FORM_TEMPLATE_ENTITY behind an eb_ prefix. All the dotted template keys below
     * are built from the bcm_ key only, so none of them begins with eb_templateentity.
     */
    public static final String FORM_TEMPLATE_ENTITY_EB = "eb_templateentity";
    /**
     * Both operands are constants, so the concatenation happens at compile time and gives
     * bcm_templateentity.pagemembentry, with the dot kept literally between parent and child
     * segment.
     */
    public static final String FORM_TEMPLATE_PAGEDIMENTITY = FORM_TEMPLATE_ENTITY + ".pagemembentry";
    /**
     * Resolves to bcm_templateentity.pagepropentry. It shares only the bcm_templateentity.page
     * part with the previous key, so a startsWith on the previous full value does not match it.
     */
    public static final String FORM_TEMPLATE_PAGEPROPENTITY = FORM_TEMPLATE_ENTITY + ".pagepropentry";
    /**
     * Resolves to bcm_templateentity.filtermembentry. The child segment follows the same membentry
     * ending as the page key above but is otherwise distinct.
     */
    public static final String FORM_TEMPLATE_FILTERMEMBENTRY = FORM_TEMPLATE_ENTITY + ".filtermembentry";
    /**
     * Resolves to bcm_templateentity.viewpointmembentry. Like the other derived keys, it changes
     * with FORM_TEMPLATE_ENTITY and never needs separate editing.
     */
    public static final String FORM_TEMPLATE_VIEWDIMENTITY = FORM_TEMPLATE_ENTITY + ".viewpointmembentry";
    /**
     * Resolves to bcm_templateentity.areapositionentry and is itself the base of the column and
     * row keys. It must stay declared above them, because a static initialiser that uses another
     * static field by simple name before that field's declaration is an illegal forward reference
     * in Java.
     */
    public static final String FORM_TEMPLATE_POSITIONENTITY = FORM_TEMPLATE_ENTITY + ".areapositionentry";
    /**
     * Two levels of joining give bcm_templateentity.areapositionentry.colmembdetail. The dot count
     * is two, one more than the sibling keys above, which matters to any code that splits these
     * keys on dots.
     */
    public static final String FORM_TEMPLATE_COLENTITY = FORM_TEMPLATE_POSITIONENTITY + ".colmembdetail";
    /**
     * Row counterpart of the column key, resolving to
     * bcm_templateentity.areapositionentry.rowmembdetail. It differs from the column key only in
     * its last segment.
     */
    public static final String FORM_TEMPLATE_ROWENTITY = FORM_TEMPLATE_POSITIONENTITY + ".rowmembdetail";
    /**
     * This name and FORM_TEMPLATE_PROCESSNEW on the next line hold identical text. Once compiled,
     * nothing at the value level shows which name a caller used, and both cannot be case labels of
     * one switch.
     */
    public static final String FORM_TEMPLATE_PROCESS = "bcm_template_process";
    public static final String FORM_TEMPLATE_PROCESSNEW = "bcm_template_process";
    /**
     * Begins with bcm_multi, like FORM_MULTI_REPORT_PROCESS and the multi-export and multi-print
     * keys, so a bcm_multi prefix test sweeps in all of them.
     */
    public static final String FORM_TEMPLATE_MULTIVIEWPROCESS = "bcm_multiviewtemplate";
    public static final String FORM_MYTEMPLATE_PROCESS = "bcm_mytemplatemulview";
    public static final String FORM_TEMPLATE_PREVIEW = "bcm_template_preview";
    public static final String FORM_TEMPLATE_DIMSETTING = "bcm_template_dimsetting";
    public static final String FORM_TEMPLATE_MEMBSETTING = "bcm_template_membsetting";

    public static final String FORM_TEMPLATE_FLOATSETTING = "bcm_template_floatsetting";
    public static final String FORM_TEMPLATE_CIRCULARSETTING = "bcm_circularsetting";
    public static final String FORM_TEMPLATE_SEQSETTING = "bcm_template_seqsetting";
    public static final String FORM_TEMPLATE_SEQAREA_LIST = "bcm_template_seqarea_list";
    public static final String FORM_FLOATSELECT = "bcm_floatselect";
    public static final String FORM_REPORT_PROCESS = "bcm_reportprocess";
    /**
     * Same text as the multi-print key on the next line except for its final word, so an exact
     * comparison is needed to tell export from print.
     */
    public static final String FORM_BCM_REPORTLISTMULTIEXPORT = "bcm_reportlistmultiexport";
    public static final String FORM_BCM_REPORTLISTMULTIPRINT = "bcm_reportlistmultiprint";
    public static final String FORM_MULTI_REPORT_PROCESS = "bcm_multireportprocess";
    /**
     * Its text is a prefix of FORM_REPORT_ENTITY_SEARCH, so startsWith on this value matches both
     * keys while equals matches only this one.
     */
    public static final String FORM_RPTRECORD_ENTITY = "bcm_reportentity";
    /**
     * Not a prefix of, and not prefixed by, FORM_RPTRECORD_ENTITY, because list sits between
     * report and entity.
     */
    public static final String FORM_RPTRECORDLIST_ENTITY = "bcm_reportlistentity";
    /**
     * Built from FORM_RPTRECORD_ENTITY's text plus _search, but written out as a literal, so
     * editing that constant does not carry over here.
     */
    public static final String FORM_REPORT_ENTITY_SEARCH = "bcm_reportentity_search";
    /**
     * Starts with bcm_rptdescription, which no other value here starts with.
     */
    public static final String FORM_RPTDESCRIPTION_ENTITY = "bcm_rptdescriptionentity";

    /**
     * The value repeats the constant's own upper-case name instead of a lower-case bcm_ key.
     * KEY_MODEL_NUMBER, KEY_MODEL_SNUMBER, KEY_SCENARIO_ID and KEY_SPREAD_MODEL do the same.
     * String comparison is case-sensitive, so only this exact upper-case spelling matches.
     */
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * A bare lower-case word with no bcm_ or fidm_ prefix, so prefix-based grouping of keys leaves
     * it out.
     */
    public static final String FIDM_MODEL_ID = "dmmodelid";
    /**
     * 表体行数据记录日志
     */
    public static final String FROM_BCM_ROWHISTORYDATA_LOG = "bcm_rowhistorydata_log";
    /**
     * Differs from KEY_MODEL_SNUMBER on the next line by one letter, in both name and value, so
     * the two are easy to swap without any compile error.
     */
    public static final String KEY_MODEL_NUMBER = "KEY_MODEL_NUMBER";
    public static final String KEY_MODEL_SNUMBER = "KEY_MODEL_SNUMBER";
    /**
     * Upper-case like KEY_MODEL_ID, unlike KEY_FOCUSNODE_ID on the next line, whose value is lower
     * case even though its name has the same KEY_ style.
     */
    public static final String KEY_SCENARIO_ID = "KEY_SCENARIO_ID";
    /**
     * A plain lower-case word with no separator. A caller that writes the literal as focus_node_id
     * or in a different case will not match it.
     */
    public static final String KEY_FOCUSNODE_ID = "focusnodeid";

    /**
     * Same text as KEY_DM_BCM_DIMENSION in the local-dimension group near the end. It is also the
     * start of many other values, such as bcm_dimensionmap and bcm_dimension_ext, so only an exact
     * comparison isolates it.
     */
    public static final String FORM_DIMENSION = "bcm_dimension";
    /**
     * Its text is a prefix of FORM_MEMBPROPERTY on the next line, so a startsWith on this value
     * matches both.
     */
    public static final String FORM_CUSTOMPROPERTY = "bcm_definedproperty";
    /**
     * Same text as PROPERTY_ENEITYID further down, so either name can appear where the other is
     * tested.
     */
    public static final String FORM_MEMBPROPERTY = "bcm_definedpropertyvalue";
    /**
     * 模板目录
     */
    public static final String FORM_TEMPLATE_CATALOG = "bcm_templatecatalog";
    /**
     * 关联模板目录
     */
    public static final String FORM_INVTEMPLATE_CATALOG = "bcm_invtemplatecatalog";
    /**
     * 模板移动
     */
    public static final String FORM_TEMPLATE_MOVE = "bcm_templatemove";
    /**
     * Lower case with no bcm_ prefix, unlike KEY_SPREAD_MODEL on the next line, whose value is
     * upper case. Each must be used in its own exact spelling.
     */
    public static final String KEY_TEMPLATE_MODEL = "template_model";
    public static final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /**
     * The leading and trailing underscores belong to the value. Code that trims or concatenates
     * around this key has to keep both, or it will not match.
     */
    public static final String KEY_SUB_MAIN_TAB = "_submaintab_";
    public static final String KEY_MEMBER = "member";
    /**
     * A two-word lower-case key with an underscore and no module prefix, the same style as
     * KEY_MEMBER just above.
     */
    public static final String KEY_TEMPLATE_ID = "template_id";
    /**
     * Its text is a prefix of KEY_SPREAD_SELECTOR_VIEW, KEY_SPREAD_SELECTOR_INIT and
     * KEY_SPREAD_SELECTROWS, so a startsWith test on this value also matches those three.
     */
    public static final String KEY_SPREAD_SELECTOR = "spread_selector";
    public static final String KEY_SPREAD_SELECTOR_VIEW = "spread_selector_view";
    /**
     * The value is current_area and does not begin with spread_selector, so it falls outside the
     * prefix family around it.
     */
    public static final String KEY_CURRENT_AREA_VIEW = "current_area";
    public static final String KEY_SPREAD_SELECTOR_INIT = "spread_selector_init";
    /**
     * Its value begins with spread_select, so it matches a spread_select prefix but not the longer
     * spread_selector prefix of the keys above.
     */
    public static final String KEY_SPREAD_SELECTROWS = "spread_selectrows";

    /**
     * Same text as FORM_TASK_STATUS declared further down, so both names stand for one key.
     */
    public static final String KEY_TASKSTATUS_ID = "bcm_taskstatus";
    public static final String FORM_DATACOLLECTION = "bcm_datacollection";
    /**
     * The literal contains the word intergration. It must be matched exactly as written, and a
     * search for the more common spelling will not find it.
     */
    public static final String FORM_INTERGRATIONRULE = "bcm_intergration_entity";
    /**
     * Begins with bcm_templatepage, which no other value here shares.
     */
    public static final String FORM_TEMPLATEPAGEMEMBER = "bcm_templatepagemember";


    /**
     * Begins with bcm_areasetting_, a prefix used only by this value.
     */
    public static final String FORM_AREASETTING_FLOAT = "bcm_areasetting_float";

    /**
     * Carries the eb_ prefix, so a bcm_ prefix filter does not include it.
     */
    public static final String FORM_EB_RULECONTROL = "eb_rulecontrollist";

    /**
     * Its text is a prefix of FORM_DIMENSIONMAPNEW and FORM_DIMENSIONMAP_PAGE, and it starts with
     * FORM_DIMENSION's value. startsWith tests on any of these therefore match more keys than the
     * one intended.
     */
    public static final String FORM_DIMENSIONMAP = "bcm_dimensionmap";
    /**
     * Same text as FORM_DIMENSIONMAP with new appended directly, with no separator.
     */
    public static final String FORM_DIMENSIONMAPNEW = "bcm_dimensionmapnew";
    /**
     * Same text as FORM_DIMENSIONMAP with _page appended, with an underscore, unlike the previous
     * key.
     */
    public static final String FORM_DIMENSIONMAP_PAGE = "bcm_dimensionmap_page";

    /**
     * Starts with bcm_datacollect, as do FORM_DATACOLLECT, FORM_DATACOLLECTLOG and
     * FORM_DATACOLLECTION. A startsWith on bcm_datacollect matches all four.
     */
    public static final String BCM_DATACOLLECTPLAN = "bcm_datacollectplan";
    /**
     * Begins with bcm_exec, a prefix no other value here starts with.
     */
    public static final String BCM_EXECSTATUS = "bcm_execstatus";
    /**
     * Shares the bcm_membermap start with BCM_MEMBERMAP, whose text is a prefix of this one.
     */
    public static final String BCM_MEMBERMAPENTITY = "bcm_membermapentity";
    /**
     * Ends in dim and begins with bcm_account, so a bcm_account prefix test also matches
     * bcm_accountmember, bcm_accountmembertree and bcm_accountscale.
     */
    public static final String BCM_ACCOUNTDIM ="bcm_accountdim";
    public static final String BCM_COMMONASSIST = "bcm_commonassist"; // 期初公式辅助科目维护
    public static final String BCM_FORMULA_MAP = "bcm_formula_map"; //科目对应公式维护
    public static final String BCM_MEMBERMAP = "bcm_membermap";//成员映射维护
    public static final String BCM_FORMULAMULTILINGUAL = "bcm_formulamultilingual";//公式语言映射
    /**
     * Begins with bcm_adjust, a prefix shared by many adjustment keys further down, so only exact
     * comparison isolates it.
     */
    public static final String FORM_ADJUST_LAYOUT = "bcm_adjust_layout";
    /**
     * A bare key without bcm_. Its text is a prefix of nothing else here, because the next key
     * reads adjusttmp rather than adjust_.
     */
    public static final String KEY_ADJUST_MODEL = "adjust_model";
    /**
     * Differs from KEY_ADJUST_MODEL by the inserted tmp, in the middle of the value rather than at
     * the end.
     */
    public static final String KEY_ADJUSTTMP_MODEL = "adjusttmp_model";
    /**
     * 数据修改建议
     */
    public static final String FORM_EDITDESCRIPTION = "bcm_editdescription";

    /**
     * 共享关联关系中的结构表体点击，显示的一些东西
     */

    public static final String FORM_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Uses the bos_ prefix, like FORM_ORG_STRUCTURE just above and the user and list keys further
     * down.
     */
    public static final String FORM_ENTITYINFO = "bos_entityinfo";



    /**
     * Same text as KEY_ORGMEMBER_DATETYPE. The value starts with eb_ even though the name starts
     * with T_BCM, so the name alone does not show which prefix the key uses.
     */
    public static final String T_BCM_STRUCTOFDATETYPE="eb_datetypemembertree";

    /**
     * Same text as FORM_BCM_INVSHARERELA declared later. The double space after public has no
     * effect on the constant.
     */
    public  static final String FORM_INVSHARERELA = "bcm_invsharerela";
    /**
     * Begins with bcm_invshare, as does FORM_INVSHARERELA, and with bcm_invsharerel as does
     * FORM_INVSHARERELALIST. Only exact comparison separates the three.
     */
    public static final String FORM_INVSHAREREPORT = "bcm_invsharereport";
    /**
     * Begins with FORM_INVRELATION's text, so startsWith on bcm_invrelation matches this key as
     * well as bcm_invrelationset and bcm_invrelation_set.
     */
    public static final String FORM_INVRELATION_SEARCH = "bcm_invrelation_search";
    /**
     * Its text begins with FORM_INVSHARERELA's value followed by list.
     */
    public static final String FORM_INVSHARERELALIST = "bcm_invsharerelalist";
    public static final String FORM_INVRELATION = "bcm_invrelation";
    public static final String FORM_INVCHANGETYPE = "bcm_invchangetype";
    /**
     * Begins with bcm_invsheet, shared with the two layout and entries keys further down that
     * start bcm_invsheet.
     */
    public static final String FORM_INVSHEETRELATIONADD ="bcm_invsheetrelationadd";
    /**
     * 实体币种汇率
     */
    public static final String FORM_EXCHANGERATE = "bcm_exchangerate_maintain";

    /**
     * 动态成员选择器
     */
    public static final String FORM_BCM_DIMENSIONSELECT = "bcm_dimensionselect";
    /**
     * 报表穿透查询数据源
     */
    public static final String FORM_BCM_RPTLINKQUERYLIST = "bcm_rptlinkquerylist";


    /*
     * 公式参数设置单据
     */

    public static final String FORM_BCM_FORMULAPARAM = "bcm_formulaparam";
    /*
     * 公式参数设置宽表
     */
    public static final String FORM_BCM_FORMULAPARAM_WIDE = "bcm_formulaparam_wide";

    /**
     * 影响力维表模型
     */
    public static final String FORM_EB_MODEL_ENTITY = "bcm_eb_model";

    /**
     * 审批单表头
     */
    public static final String FORM_EB_APPROVEBILL = "bcm_eb_approvebill";
    /**
     * 自定义属性
     */
    public static final String FORM_BCM_USERDEFINEDPROPERTY = "bcm_dimension_userdefined";
    /**
     * 权限导入
     */
    public static final String FORM_BCM_AUTH_IMPORT = "bcm_auth_import";
    /**
     * 枚举导入
     */
    public static final String FORM_BCM_ENUM_IMPORT = "bcm_enum_import";
    /**
     * 模板内置参数状态设置
     */
    public static final String FORM_BCM_REPORTRULES = "bcm_dslgreportrules";
    /**
     * Starts with FORM_DSMAINDATA's text bcm_dsmaindata, so a prefix test on that value catches
     * this key too.
     */
    public static final String FORM_BCM_MAINDATAVERSION = "bcm_dsmaindataversion";
    /**
     * 公司动态持股比例
     */
    public static final String FORM_INVESTDYNAMICSTOCK = "bcm_dynamicstockratio";

    /**
     * 样式方案编辑页
     */
    public static final String FORM_BCM_TEMPSTYLESCHEME = "bcm_tempstylescheme";
    /**
     * 样式方案列表
     */
    public static final String FORM_BCM_TEMPSTYLESCHEMELIST = "bcm_tempstyleschemelist";
    /**
     * 预设样式方案适用下级弹窗
     */
    public static final String FORM_BCM_PRETEMPSTYLESCHEME = "bcm_pretempstylescheme";
    /**
     * 报表模板弹窗（新）
     */
    public static final String FORM_BCM_ORGRPTTEMPLATE = "bcm_orgrpttemplate";

    /**
     * 模板归集sql自定义排序
     */
    public static final String FORM_BCM_DATACOL_SETORDER = "bcm_datacol_setorder";
    /**
     * 模板归集赋值确认
     */
    public static final String FORM_BCM_CONFIRMGETDATA = "bcm_confirm_getdata";
    /**
     * 模板归集取数排除日志列表
     */
    public static final String FORM_BCM_DATACOLLECTORDER = "bcm_datacollectorder";

    /**
     * 联动汇总维护
     */
    public static final String FORM_BCM_LINKAGEMAPPINGLIST = "bcm_linkagemappinglist";
    /**
     * Same text as KEY_LINKAGEMAPPING. It is also the start of FORM_BCM_LINKAGEMAPPINGLIST and
     * FORM_LINKAGEMAPPINGCONFIG, so a startsWith on it matches three distinct texts.
     */
    public static final String FORM_BCM_LINKAGEMAPPING = "bcm_linkagemapping";

    /**
     * 权限分类目录
     */
    public static final String FORM_BCM_PERMISSIONCLASS = "bcm_permissionclass";
    /**
     * Begins with bcm_perm, as do the role-permission and role keys elsewhere, so a bcm_perm
     * prefix does not isolate it.
     */
    public static final String FORM_BCM_PERMISSIONCLASSENTITY = "bcm_permclass_entity";
    /**
     * 新增第三方信息配置
     */
    public static final String FORM_BCM_EPMCLIENT_INFO = "bcm_epmclient_info";

    /**
     * 默认值设置页面
     */
    public static final String FORM_DIMENSIONDEFAULTVALUE="bcm_defaultvalue";
    /**
     * Begins with bcm_member, the start of several member keys, so only equals picks out this one.
     */
    public static final String FORM_BCM_MEMBERDEFAULTVAL = "bcm_memberdefaultval";

    /**
    * 报表列表新增-（数据权限分配）
    */
    public static final String FORM_BCM_DATAPERM_REPORT = "bcm_dataperm_report";


    /**
     * 预算控制任务定义
     */
    public static final String FORM_TASK_ENTITY = "bcm_taskconfig";
    /**
     * 预算控制任务目录
     */
    public static final String FORM_TASK_CATALOG = "bcm_taskcatalog";

    /**
     * Its text begins with FORM_TASK_CATALOG's value bcm_taskcatalog followed by edit.
     */
    public static final String FORM_TASK_CATALOGEDIT = "bcm_taskcatalogedit";
    /**
     * Same text as FORM_DIMENSIONMANAGER, so both names denote one key.
     */
    public static final String FORM_DIMENSION_LIST = "bcm_dimensionmanager";
    public static final String BCONTROL_DADATYPETODIM_MODEL_ENTITY = "bcm_datetypetodim";
    public static final String FORM_DIMENSIONORG_VIEW = "bcm_dimensionorgview";
    /**
     * The literal contains templatever with no separator before confirm, and must be used exactly.
     */
    public static final String FORM_TEMPLATE_VERION_CONFIRM = "bcm_templateverconfirm";
    public static final String FORM_BIZRULE_ENTITY = "bcm_bizruleentity";
    public static final String FORM_BIZRULE_CONFIG = "bcm_bizruleentityconfig";
    public static final String FORM_BIZRULE_LOGICAL_CALCULATE_CONFIG = "bcm_bizrulelogicalcal";
    public static final String FORM_BIZRULE_LOGICAL_COPY_CONFIG = "bcm_bizrulelogicalcopy";
    public static final String FORM_BIZRULE_LOGICAL_CLEAR_CONFIG = "bcm_bizrulelogicalclear";
    public static final String FORM_BCM_CONFIG_RULE_VIEW = "bcm_configruleview";
    public static final String FORM_BIZRULECATALOG_ENTITY = "bcm_bizrulecatalog";
    /**
     * Same text as BCM_BIZRULESCATALOG. It differs from FORM_BIZRULECATALOG_ENTITY on the line
     * above by a single s, so the two are easy to confuse.
     */
    public static final String FORM_BIZRULESCATALOG_ENTITY = "bcm_bizrulescatalog";
    /**
     * Begins with bcm_bizrule, a prefix shared by more than a dozen keys in this group.
     */
    public static final String FORM_BIZRULE_LIST = "bcm_bizrulelist";
    public static final String FORM_BRALLOCATE_ENTITY = "bcm_brallocateentity";
    public static final String FORM_BREXECUTEINFOENTITY = "bcm_brexecuteinfoentity";
    /**
     * Its text is a prefix of FORM_BREXECUTEINFOENTITY's value bcm_brexecuteinfoentity.
     */
    public static final String FORM_BREXECUTEINFO = "bcm_brexecuteinfo";
    public static final String FORM_BIZRULEGLOBALENABLE = "bcm_bizruleglobalenable";
    /**
     * Begins with bcm_bizrulever, shared by no other value here.
     */
    public static final String FORM_BIZRULEVERSION = "bcm_bizruleversion";
    /**
     * Begins with bcm_bizrules, as does bcm_bizrulescatalog, so the two share an eleven-letter
     * stem after bcm_.
     */
    public static final String BCM_BIZRULESCOPE = "bcm_bizrulescope";
    /**
     * Same text as FORM_BIZRULESCATALOG_ENTITY, so the two names are interchangeable at run time.
     */
    public static final String BCM_BIZRULESCATALOG = "bcm_bizrulescatalog";
    /**
     * The literal ends with retrieva, exactly as written, and matches only that spelling.
     */
    public static final String BCM_BIZRULEENTITRETRIEVA = "bcm_bizruleentitretrieva";
    public static final String FORM_ENUMITEM_ENTITY = "bcm_enumitem";
    public static final String FORM_DISTRIBUTION_ENTITY = "bcm_distributionentity";
    public static final String FORM_TEMPDISCYCLETABLE_ENTITY = "bcm_tempdiscycletable";
    public static final String FORM_CYCLETABLEDISENTITY = "bcm_cycletabledisentity";
    public static final String FORM_CYCLETABLERPEPORT = "bcm_cycletablereport";
    /**
     * Its text is written out again inside FORM_PAPERTEMPLATE_FIELD_ENTRY and
     * FORM_PAPERTEMPLATE_DIM_SCOPE_ENTRY rather than referenced, so editing this literal does not
     * update those dotted keys.
     */
    public static final String FORM_PAPER_TEMPLATE = "bcm_papertemplate";
    public static final String FORM_PAPERTEMPLATE_EDIT = "bcm_papertemplateedit";
    public static final String FORM_PAPER_TEMPLATE_LIST = "bcm_papertemplatelist";
    /**
     * Starts with bcm_templateassign, which is FORM_TEMPLATE_ASSIGN's full text, so a startsWith
     * on that value also matches this key and the detail key.
     */
    public static final String FORM_TEMPLATE_ASSIGN_ENTITY = "bcm_templateassignrecord";
    /**
     * Begins with bcm_merge, the prefix of the merge-control and merge-check keys as well.
     */
    public static final String FORM_BCM_MERGE_ASSIGN_DATA = "bcm_merge_assign_data";
    /**
     * Prefix of both FORM_TEMPLATE_ASSIGN_ENTITY and FORM_TEMPLATE_ASSIGN_DETAIL.
     */
    public static final String FORM_TEMPLATE_ASSIGN = "bcm_templateassign";
    public static final String FORM_TEMPLATE_ASSIGN_DETAIL = "bcm_templateassigndetail";
    /**
     * Begins with bcm_adjust, so the bcm_templateassign prefix does not match it.
     */
    public static final String FORM_ADJUST_TEMPLATE_ASSIGN = "bcm_adjusttemplateassign";
    /**
     * The literal bcm_papertemplate.papertemplatefield repeats FORM_PAPER_TEMPLATE's text by hand.
     * The dotted form has one dot and the child segment papertemplatefield.
     */
    public static final String FORM_PAPERTEMPLATE_FIELD_ENTRY = "bcm_papertemplate.papertemplatefield";
    /**
     * Resolves to bcm_papertemplate.dimscope. Like the previous key, it copies the parent text
     * instead of concatenating the constant.
     */
    public static final String FORM_PAPERTEMPLATE_DIM_SCOPE_ENTRY = "bcm_papertemplate.dimscope";
    /**
     * Begins with bcm_papertemplate, so a prefix test on FORM_PAPER_TEMPLATE's value matches this
     * key as well as the edit and list keys.
     */
    public static final String FORM_PAPERTEMPLATE_CATALOG = "bcm_papertemplatecatalog";
    public static final String FORM_TEMPLATE_LIST = "bcm_templatelist";
    /**
     * Starts with bcm_mulmemberf7base, shared with FORM_MULMEMBERF7_TEM and
     * FORM_MULMEMBERF7_TEM_DY further down. The other multiple-member keys start with
     * bcm_multiplememberf7 instead.
     */
    public static final String FORM_MULMEMBERF7_DIS = "bcm_mulmemberf7base_dis";
    public static final String FORM_MULMEMBERF7_TEM = "bcm_mulmemberf7base_tem";
    /**
     * Begins with bcm_mulmemberf7_tem, not bcm_mulmemberf7base, so it falls outside the base
     * prefix.
     */
    public static final String FORM_MULMEMBERF7_TEM_IC = "bcm_mulmemberf7_tem_ic";
    /**
     * The shortest multi-select value. Its text is a prefix of bcm_mulmemberf7... only up to
     * bcm_mul, because the next character is f here and m there.
     */
    public static final String FORM_MULF7 = "bcm_mulf7";
    /**
     * Begins with bcm_multiplememberf7, the prefix shared with FORM_MULMEMBERF7_INH and
     * FORM_MULMEMBERF7_BASE.
     */
    public static final String FORM_MULMEMBERF7_ADJ = "bcm_multiplememberf7_adj";
    /**
     * The two consecutive underscores before inh are part of the value. A single-underscore
     * spelling will not match.
     */
    public static final String FORM_MULMEMBERF7_INH = "bcm_multiplememberf7__inh";
    /**
     * Its text is a prefix of nothing else here. BCM_FORM_MEMBERMEULTIF7 further down continues
     * with b_per after f7, so a startsWith on bcm_multiplememberf7b matches that key, while this
     * full value does not.
     */
    public static final String FORM_MULMEMBERF7_BASE = "bcm_multiplememberf7base";
    /**
     * Begins with bcm_dimension, so it is also matched by a startsWith on FORM_DIMENSION's value.
     */
    public static final String KEY_DIMENSIONMEMBER_ENTITY = "bcm_dimensionmembertree";
    /**
     * Same text as KEY_DM_BCM_ORGMEMBER_ENTITY near the end. It is KEY_ORGMEMBER's value with tree
     * appended, the member/member-tree pairing most dimension keys in this block follow.
     */
    public static final String KEY_ORGMEMBER_ENTITY = "bcm_entitymembertree";
    public static final String KEY_ORGMEMBER = "bcm_entitymember";
    /**
     * Begins with KEY_ORGMEMBER's text followed by part, so it matches a startsWith on
     * bcm_entitymember.
     */
    public static final String KEY_ORGMEMBERPART_ENTITY = "bcm_entitymemberpart";
    /**
     * The literal reads bcm_datacomparisontable, with no relation in text to the bsm or bi words
     * of the name.
     */
    public static final String FORM_BSMBIDATA = "bcm_datacomparisontable";
    /**
     * Same text as T_BCM_STRUCTOFDATETYPE, so both names denote one eb_ key.
     */
    public static final String KEY_ORGMEMBER_DATETYPE = "eb_datetypemembertree";
    public static final String KEY_FYMEMBER = "bcm_fymember";
    /**
     * Same text as KEY_DM_BCM_FYMEMBER_ENTITY near the end, which is KEY_FYMEMBER plus tree.
     */
    public static final String KEY_FYMEMBER_ENTITY = "bcm_fymembertree";
    public static final String KEY_SCENARIOMEMBER = "bcm_scenemember";
    /**
     * Same text as KEY_DM_BCM_SCENARIOMEMBER_ENTITY. It follows the member-plus-tree pattern of
     * KEY_SCENARIOMEMBER.
     */
    public static final String KEY_SCENARIOMEMBER_ENTITY = "bcm_scenemembertree";
    public static final String KEY_CHANGETYPEMEMBER = "bcm_changetypemember";
    /**
     * Same text as KEY_DM_BCM_CHANGETYPEMEMBER_ENTITY, formed from KEY_CHANGETYPEMEMBER plus tree.
     */
    public static final String KEY_CHANGETYPEMEMBER_ENTITY = "bcm_changetypemembertree";
    public static final String KEY_INTERCOMPANYMEMBER = "bcm_intercompanymember";
    /**
     * Breaks the member/member-tree pairing. Appending tree to KEY_INTERCOMPANYMEMBER would give
     * bcm_intercompanymembertree, which is not this value, so tree keys cannot be derived by
     * suffixing. The text equals KEY_DM_BCM_INTERCOMPANYMEMBER_ENTITY.
     */
    public static final String KEY_INTERCOMPANYMEMBER_ENTITY = "bcm_icmembertree";
    public static final String KEY_MYCOMPANYMEMBER = "bcm_mycompanymember";
    /**
     * Same text as KEY_DM_BCM_MYCOMPANYMEMBER_ENTITY, and KEY_MYCOMPANYMEMBER plus tree.
     */
    public static final String KEY_MYCOMPANYMEMBER_ENTITY = "bcm_mycompanymembertree";
    public static final String KEY_PERIODMEMBER = "bcm_periodmember";
    /**
     * Same text as KEY_DM_BCM_PERIODMEMBER_ENTITY, and KEY_PERIODMEMBER plus tree.
     */
    public static final String KEY_PERIODMEMBER_ENTITY = "bcm_periodmembertree";
    public static final String KEY_PROCESSMEMBER = "bcm_processmember";
    /**
     * Same text as KEY_DM_BCM_PROCESSMEMBER_ENTITY, and KEY_PROCESSMEMBER plus tree.
     */
    public static final String KEY_PROCESSMEMBER_ENTITY = "bcm_processmembertree";
    public static final String KEY_CURRENCYMEMBER = "bcm_currencymember";
    /**
     * Same text as KEY_DM_BCM_CURRENCYMEMBER_ENTITY, and KEY_CURRENCYMEMBER plus tree.
     */
    public static final String KEY_CURRENCYMEMBER_ENTITY = "bcm_currencymembertree";
    public static final String KEY_AUDITTRIALMEMBER = "bcm_audittrialmember";
    /**
     * Same text as KEY_DM_BCM_AUDITTRIALMEMBER_ENTITY, and KEY_AUDITTRIALMEMBER plus tree.
     */
    public static final String KEY_AUDITTRIALMEMBER_ENTITY = "bcm_audittrialmembertree";
    /**
     * Uses a combined bcm_eb_ prefix, so both a bcm_ prefix test and a bcm_eb_ prefix test match
     * it, while an eb_ prefix test does not.
     */
    public static final String KEY_VERSIONMEMBER = "bcm_eb_versionmember";
    /**
     * KEY_VERSIONMEMBER plus tree. No KEY_DM_BCM_ counterpart with this text appears in the
     * local-dimension group.
     */
    public static final String KEY_VERSIONMEMBER_ENTITY = "bcm_eb_versionmembertree";
    public static final String KEY_RULEMEMBER = "bcm_rulemember";
    /**
     * Same text as KEY_DM_BCM_RULEMEMBER_ENTITY, and KEY_RULEMEMBER plus tree.
     */
    public static final String KEY_RULEMEMBER_ENTITY = "bcm_rulemembertree";
    public static final String KEY_DATASORTMEMBER = "bcm_datasortmember";
    /**
     * Same text as KEY_DM_BCM_DATASORTMEMBER_ENTITY, and KEY_DATASORTMEMBER plus tree.
     */
    public static final String KEY_DATASORTMEMBER_ENTITY = "bcm_datasortmembertree";
    /**
     * Uses eb_ rather than bcm_, unlike the other member keys in this block, so a bcm_ prefix
     * filter skips it and its tree counterpart.
     */
    public static final String KEY_METRICMEMBER = "eb_metricmember";
    public static final String KEY_METRICMEMBER_ENTITY = "eb_metricmembertree";
    public static final String KEY_USERDEFINEDMEMBER = "bcm_userdefinedmember";
    /**
     * Same text as KEY_DM_BCM_USERDEFINEDMEMBER_ENTITY, and KEY_USERDEFINEDMEMBER plus tree.
     */
    public static final String KEY_USERDEFINEDMEMBER_ENTITY = "bcm_userdefinedmembertree";
    /**
     * Starts with t_bcm_ rather than bcm_, so it does not match a bcm_ prefix test.
     * BCM_RPAENTITYENTRY is the only other value here with this start.
     */
    public static final String KEY_USERDEFINEDMEMBER_TABLE = "t_bcm_structofdefined";
    public static final String FORM_ACCOUNTMEMBER = "bcm_accountmember";
    /**
     * Same text as KEY_DM_BCM_ACCOUNTMEMBER_ENTITY, and FORM_ACCOUNTMEMBER plus tree.
     */
    public static final String KEY_ACCOUNTMEMBER_ENTITY = "bcm_accountmembertree";
    /**
     * The literal ends in a single p after structofaccount and does not start with
     * bcm_accountmember, so account-member prefix tests miss it.
     */
    public static final String KEY_ACCOUNTMEMBER_PART = "bcm_structofaccountp";
    /**
     * Begins with bcm_account, so it is caught by the same prefix as BCM_ACCOUNTDIM and the
     * account member keys.
     */
    public static final String KEY_ACCOUNTMEMBER_SCALE = "bcm_accountscale";
    /**
     * Same text as FORM_MEMBPROPERTY, so the two names denote one key.
     */
    public static final String PROPERTY_ENEITYID = "bcm_definedpropertyvalue";
    /**
     * Its text is a prefix of nothing else here. FORM_MERGECONTROLSTATUS shares only
     * bcm_mergecontrol before the two values part ways.
     */
    public static final String FORM_MERGECONTROLLIST = "bcm_mergecontrollist";
    public static final String FORM_MERGECONTROLSTATUS = "bcm_mergecontrolstatus";
    public static final String FORM_BCM_MERGECALCONFIRM = "bcm_mergecalconfirm";
    public static final String FORM_BCM_MERGEONECONFORM = "bcm_mergeoneconfirm";
    public static final String FORM_BCM_SHOWCONFIG = "bcm_showconfig";
    public static final String FORM_CANCELMERGE = "bcm_cancelmerge";
    /**
     * The literal is bcm_mergesetentity. It does not begin with bcm_mergedataset, so a prefix test
     * on KEY_MERGEDATASETLOG's stem does not match it.
     */
    public static final String KEY_MERGEDATASET = "bcm_mergesetentity";
    public static final String KEY_MERGEDATASETLOG = "bcm_mergedatasetlog";
    /**
     * The literal reads mergeprogress, with no separator before entity.
     */
    public static final String FORM_MERGREPROGRESSENTITY = "bcm_mergeprogressentity";
    /**
     * Begins with bcm_mergecheck, distinct from FORM_BCM_MERGECHKCONFIG's bcm_mergechk stem.
     */
    public static final String FORM_BCM_MERGECHECK = "bcm_mergecheckshowbybp";
    public static final String FORM_BCM_SHOWMESSAGE = "bcm_showmessage";
    /**
     * Begins with bcm_flow, shared with the step and deal-info keys further down.
     */
    public static final String FORM_FLOWTASK = "bcm_flowtask";
    public static final String FORM_MERGEENTITYCONTROL = "bcm_mergeentitycontrol";
    /**
     * Begins with bcm_versioned, which no other value here starts with.
     */
    public static final String FORM_VERSIONEDCONFIRM = "bcm_versionedconfirm";
    public static final String FORM_DOCUMENT = "bcm_document";
    /**
     * Same text as KEY_BCM_FILELISTENTITY, and a prefix of the move and tree keys on the next two
     * lines.
     */
    public static final String FORM_FILELISTENTITY = "bcm_filelistentity";
    /**
     * FORM_FILELISTENTITY's text plus move, joined without a separator.
     */
    public static final String FORM_FILELISTENTITY_MOVE = "bcm_filelistentitymove";
    /**
     * FORM_FILELISTENTITY's text plus tree, joined without a separator.
     */
    public static final String FORM_FILELISTENTITYTREE = "bcm_filelistentitytree";
    /**
     * Begins with bcm_period, which is not a prefix of KEY_PERIODMEMBER's bcm_periodmember.
     */
    public static final String FORM_PERIODMANAGEENTITY = "bcm_periodmanageentity";
    public static final String FORM_SETINITPERIOD = "bcm_setinitperiod";
    public static final String FORM_OFFSETCTRLCONF = "bcm_offsetctrlconf";
    /**
     * The six FORM_MULMEMBERF7_ int constants take the distinct values 1 to 6 with no gap and no
     * zero: SEQ is 1, NUMBER 2, NAME 3, ID 4, RANGE 5 and MID 6. They are declared here in a
     * different order from their values.
     */
    public static final int FORM_MULMEMBERF7_ID = 4;
    /**
     * 5 sits between ID at 4 and MID at 6. Reusing 5 for a new entry would make it equal to this
     * one.
     */
    public static final int FORM_MULMEMBERF7_RANGE = 5;
    /**
     * As an int constant, this is inlined into callers. Code using the name and code using the
     * literal 2 behave identically, and a change here reaches only recompiled callers.
     */
    public static final int FORM_MULMEMBERF7_NUMBER = 2;
    /**
     * 3 lies between NUMBER at 2 and ID at 4.
     */
    public static final int FORM_MULMEMBERF7_NAME = 3;
    /**
     * 6 is the highest value in this group.
     */
    public static final int FORM_MULMEMBERF7_MID = 6;
    /**
     * SEQ holds the lowest value, 1, though it is declared last. None of the six uses 0.
     */
    public static final int FORM_MULMEMBERF7_SEQ = 1;
    /**
     * Begins with bcm_cell, a prefix shared with BCM_CELL_FORMULA's bcm_cellformula.
     */
    public static final String FORM_BCM_CELLDIFFERENCE = "bcm_celldifference";
    /**
     * 我的任务
     */
    public static final String FORM_TASK_LIST = "bcm_tasklist";
    /**
     * The name starts with FROM_ while the value follows the bcm_task pattern of the FORM_TASK_
     * keys around it. Only the value matters at run time.
     */
    public static final String FROM_TASK_TASKEXPLAIN = "bcm_taskexplain";
    /**
     * Begins with bcm_task, the stem shared by the whole task group, so only exact comparison
     * isolates it.
     */
    public static final String FROM_TASK_TASKPARAM = "bcm_taskparam";

    /**
     * Its text is FORM_TASK_ENTITY's bcm_taskconfig followed by edit, so a startsWith on that
     * value matches both.
     */
    public static final String FROM_TASK_TASKCONFIGEDIT = "bcm_taskconfigedit";
    /**
     * 任务模板
     */
    public static final String FORM_TASK_TASKTEM = "bcm_tasktem";
    /**
     * 任务预分配
     */
    public static final String FORM_TASK_TASKFORPRE = "bcm_taskforpre";
    /**
     * 多人任务用户分配界面
     */
    public static final String FORM_TASK_USERDISENTITY = "bcm_userdistribute";
    /**
     * 任务分配按钮弹出页面
     */
    public static final String FORM_TASK_USERDIS_DETAILS = "bcm_tasklistdis_details";

    /**
     * 任务状态
     */
    public static final String FORM_TASK_STATUS = "bcm_taskstatus";

    /**
     * 模板关联流程
     */
    public static final String FORM_Template_WeaveInfo = "bcm_weaveinfoentity";
    /**
     * Begins with bcm_template_, the same stem as the preview, setting and process keys near the
     * top.
     */
    public static final String FORM_TEMDISTRIBUTE_VIEW = "bcm_template_distribution";
    /**
     * 暂存循环表的分配页面
     */
    public static final String FORM_TEMPDIS_CYCLETABLE = "bcm_tempdis_cycletable";
    /**
     * 循环表分配页面
     */
    public static final String FORM_CYCLETABLEDIS_ENTITY = "bcm_cycletabledis_entity";
    /**
     * 循环表
     */
    public static final String FORM_BCM_CYCLETABLE = "bcm_cycletable";
    /**
     * 在（今日/明日/本周）执行的任务
     */
    public static final String FORM_TASK_EXCUTE = "bcm_executetask";
    /**
     * 基准看板我的任务
     */
    public static final String FORM_MY_TASK = "bcm_mytask";


    /**
     *  用户用户组关联界面，主要用在  用户组管理页面中
     */
    public static final String FORM_BOS_USERGROUPSTAFF = "bos_usergroupstaff";
    /**
     * Prefix of FORM_BOS_USERTYPE, FORM_BOS_USER_GROUP, FORM_BOS_USERGROUPSTAFF and
     * FORM_BOS_USERGROUPTREE, so a startsWith on bos_user matches all five.
     */
    public static final String FORM_BOS_USER = "bos_user";
    /**
     * FORM_BOS_USER's text plus type, joined without a separator.
     */
    public static final String FORM_BOS_USERTYPE = "bos_usertype";
    /**
     * Its text is a prefix of both bos_usergroupstaff and bos_usergrouptree.
     */
    public static final String FORM_BOS_USER_GROUP = "bos_usergroup";

    /**
     * 数据源配置
     */
    public static final String FORM_DATA_DATASOURCE="bcm_datasourceedit";
    /**
     * 成员权限
     */
    public static final String FORM_PERM_MEMBER = "bcm_memberperm";

    /**
     * 排除非财报模板
     */
    public static final String FROM_TEMPLATE_NOFINANCIAL ="bcm_nofinancialentity";
    /**
     * 模型权限
     */
    public static final String FROM_MODEL_PERM = "bcm_modelperm";
    /**
     * Differs from FROM_MODEL_PERM's bcm_modelperm only in the epm_ prefix, so both end in
     * _modelperm.
     */
    public static final String FROM_EPM_MODELPERM = "epm_modelperm";

    /**
     * Starts with report_ and ends with _manager, so it shares neither the bcm_ prefix nor the
     * plain modelperm ending with its neighbours.
     */
    public static final String REPORT_MODEL_PERM = "report_modelperm_manager";
    /**
     * Begins with bcm_modelperm, the full value of FROM_MODEL_PERM, so a startsWith on that value
     * also matches this key.
     */
    public static final String BCM_MODEL_PERM = "bcm_modelperm_manager";
    /**
     * 数据权限
     */
    public static final String FROM_DATA_AUTH = "bcm_data_auth_new";
    /**
     * 数据权限数据记录（三张表）
     */
    public static final String FROM_DATA_AUTH_ASSIG = "bcm_datapermissionassig";
    /**
     * 数据权限授权
     */
    public static final String FROM_AUTH_INFO = "bcm_auth_info";
    /**
     * 分配到人的权限
     */
    public static final String PERM_USERPERM = "perm_userperm";
    /**
     * 分配到角色的权限
     */
    public static final String PERM_ROLEPERM = "perm_roleperm";
    /**
     *  分权授权分类树
     */
    public static final String FORM_CLASS_GRANT = "bcm_class_grant";
    /**
     *  分权授权成员树
     */
    public static final String FORM_MEMBER_GRANT = "bcm_member_grant";
    /**
     *  分权授权权限
     */
    public static final String FORM_PERM_GRANT_AUTH = "bcm_perm_grant_auth";

    /**
     * 权限分类授权  角色权限单据
     */
    public static final String FORM_BCM_PERM_ROLEPERM = "bcm_perm_roleperm";

    /**
     * 用户角色关联记录
     */
    public static final String PERM_USERROLE = "perm_userrole";
    /**
     * 角色
     */
    public static final String FORM_PERM_ROLE = "perm_role";
    /**
     * Ends with FORM_PERM_ROLE's text perm_role, as does FIDM_PERM_ROLE on the next line. An
     * endsWith test on perm_role matches all three.
     */
    public static final String BCM_PERM_ROLE = "bcm_perm_role";
    /**
     * Uses the fidm_ prefix, so a bcm_ filter excludes it though it shares the perm_role ending.
     */
    public static final String FIDM_PERM_ROLE = "fidm_perm_role";
    /**
     * 多维选择器列表
     */
    public static final String BCM_FORM_MEMBERMEULTIF7 = "bcm_multiplememberf7b_per";
    /**
     * 模板归集单据
     */
    public static final String FORM_DATACOLLECT = "bcm_datacollect";
    /**
     * 日志单据
     */
    public static final String FORM_DATACOLLECTLOG = "bcm_datacollectlog";
    /**
     * 页维度选择
     */
    public static final String FORM_PAGESELECT = "bcm_pageselect";
    /**
     * 维度的预置业务规则
     */
    public static final String FORM_ISBIZRULEENTITY = "bcm_isbizrule";
    /**
     * 业务规则新版
     */
    public static final String FORM_ISBIZRULE = "bcm_isbizrulesetting";

    /**
     * 用户分配权限
     */
    public static final String FORM_PERM_USER_ASSIGNPERM = "bcm_user_assignperm";
    /**
     * 用户分配禁用功能点
     */
    public static final String FORM_PERM_USER_ASSIGNDISFUN = "perm_user_assigndisfun";

    /*我的模板 */
    public static final String FORM_MYTEMPLATELIST = "bcm_mytemplatelist";

    /**
     * 影响力权限分配（角色）
     */
    public static final String FORM_EB_PERM_USER_ASSIGNPERM = "bcm_eb_user_assignperm";
    /**
     * 影响力角色权限分配
     **/
    public static final String FORM_EB_PERM_USER_ASSIGNROLE = "eb_perm_user_assignrole";
    /**
     * 成员权限查看表体
     **/
    public static final String FORM_MEMBERPERM_VIEW = "bcm_memberperm_view";

    /**
     * 汇率表
     */
    public static final String FORM_EXCHANGERATEPLAN_VIEW = "bcm_exchangerateplan_edit";
    /**
     * The literal is bcm_exchagerate. It is not a prefix of bcm_exchangerate_maintain or
     * bcm_exchangerate_copyfrom, so a startsWith on this value matches neither.
     */
    public static final String KEY_EXCHANGERATE = "bcm_exchagerate";
    /**
     * Begins with bcm_rateplan, as does KEY_RATEPLANSHARESCENES's bcm_rateplanscenes.
     */
    public static final String KEY_RATEPLANTYPE = "bcm_rateplantype";
    public static final String KEY_RATEFORMULA = "bcm_rateformula";
    /**
     * The literal is bcm_rateplanscenes, without the shares part that appears in the name.
     */
    public static final String KEY_RATEPLANSHARESCENES = "bcm_rateplanscenes";
    /**
     * Shares the bcm_exchangerate_ stem with FORM_EXCHANGERATE, so a prefix test on that stem
     * matches both.
     */
    public static final String KEY_EXCHANGECOPY = "bcm_exchangerate_copyfrom";

    /**
     * 货币折算方案
     */
    public static final String KEY_CONVERTSCHEME = "bcm_convertscheme";
    /**
     * Ends in cvtformula, like KEY_USERDEFCVTFORMULA on the next line. An endsWith on cvtformula
     * matches the pair.
     */
    public static final String KEY_BASECVTFORMULA = "bcm_basecvtformula";
    /**
     * Begins with bcm_userdef, not bcm_userdefined, so user-defined member prefix tests miss it.
     */
    public static final String KEY_USERDEFCVTFORMULA = "bcm_userdefcvtformula";

    /**
     * Begins with bcm_special, which no other value here starts with.
     */
    public static final String KEY_SPECIALRATE = "bcm_specialrate";

    /**
     * 折算路径
     */
    public static final String KEY_CONVERTPATH = "bcm_convertpath";

    /**
     * 货币折报表公式配置
     */
    public static final String KEY_REPORTCONVERT = "bcm_reportconvert";
    /**
     * 确认
     */
    public static final String FORM_CONFIRM = "bcm_confirm";
    /**
     * 确认-复制历史确认
     */
    public static final String FORM_CONFIRM_COPYHIS = "bcm_confirm_copyhis";
    /**
     * 范围确认
     */
    public static final String FORM_RANGE_CONFIRM = "bcm_rangeconfirm";
    /**
     * 报表调整
     */
    public static final String FORM_REPORTADJUST = "bcm_rptadjust";
    /**
     * Concatenates at compile time to bcm_rptadjust.commembentry, following FORM_REPORTADJUST if
     * its text is ever edited.
     */
    public static final String FORM_REPORTADJUST_COMDIMENTITY = FORM_REPORTADJUST + ".commembentry";
    /**
     * 调整模板
     */
    public static final String FORM_REPORTADJUSTTEMPLATE_COMDIMENTITY = "bcm_adjusttemplate" + ".commembentry";
    /**
     * Resolves to bcm_rptadjust.spreadmembentry. Like the commembentry key, it depends on
     * FORM_REPORTADJUST through concatenation rather than a copied literal.
     */
    public static final String FORM_REPORTADJUST_SPREADDIMENTITY = FORM_REPORTADJUST + ".spreadmembentry";
    /**
     * Resolves to bcm_adjusttemplate.spreadmembentry. The parent part is a literal equal to
     * FROM_BCM_ADJUSTTEMPLATE's value rather than a reference to it, so editing that constant
     * changes neither this key nor its commembentry counterpart.
     */
    public static final String FORM_REPORTADJUSTTEMPLATE_SPREADDIMENTITY = "bcm_adjusttemplate" + ".spreadmembentry";
    /**
     * 调整继续填制历史调整稿查询
     */
    public static final String FORM_ADJUSTCONTINUEHIS = "bcm_adjustcontinuehis";
    /**
     * 调整数据
     */
    public static final String FORM_REPORTADJUSTDATA = "bcm_rptadjustdata";

    /**
     * 报表调整-调整过程-币种币制设置
     */
    public static final String FORM_ADJUSTCONVERTSET = "bcm_adjustconvertset";
    /**
     * 调整草稿
     */
    public static final String FORM_REPORTADJUSTLIST = "bcm_rptadjustentry_list";
    /**
     * 调整稿
     */
    public static final String FORM_REPORTADJUSTENTRY = "bcm_rptadjustdraft_entry";

    /**
     * 复制到调整稿
     */
    public static final String FORM_REPORTADJUSTCOPYTO = "bcm_reportadjustcopyto";
    /**
     * 复制由调整稿
     */
    public static final String FORM_REPORTADJUSTCOPYFROM = "bcm_reportadjustcopyfrom";

    /**
     * 报表调整查询方案
     */
    public static final String FORM_REPORTADJUSTQUERYPLAN = "bcm_rptadjustqueryplan";

    /**
     * 报表调整查询列表
     */
    public static final String FORM_REPORTADJUSTQUERYLIST = "bcm_rptadjustquery_list";

    /**
     * 调整查询-点击公式/稿件/查询科目跳转弹出页面
     */
    public static final String FORM_REPORTADJUSTQUERYEDIT = "bcm_rptadjustquery_edit";
    /**
     *合并取抵消分录控制设置界面
     */
    public static final String FORM_REPORTADJUSTELIMSELECT = "bcm_adjustelimselect";
    /**
     * 币种
     */
    public static final String FORM_BD_CURRENCY = "bd_currency";

    /**
     * 地图轮播管理
     */
    public static final String FORM_BCM_MARRMAP = "bcm_carrymap";
    /**
     * 模板看板设置页面
     */
    public static final String BCM_CARD_MYVALUE = "bcm_card_myvalue";

    /**
     * 报表看板设置页面
     */
    public static final String REPORT_CARD_MYVALUE = "report_card_myvalue";
    /**
     * 报表看板可设置财务数据方案
     */
    public static final String REPORT_CARD_FINANCIALDATA = "report_card_financialdata";
    /**
     * 报表看板设置页面
     */
    public static final String FORM_BCM_REPORT_CARDVALUE = "report_dashboard_setvalue";

    /**
     * 客户
     */
    public static final String BD_CUSTOM = "bd_customer";

    /**
     * Its text is a prefix of FORM_INITPERIODLIST's bcm_initperiodlist.
     */
    public static final String KEY_INITPERIOD = "bcm_initperiod";
    /**
     * Same text as BCM_INITPERIODLIST, so both names denote one key.
     */
    public static final String FORM_INITPERIODLIST = "bcm_initperiodlist";

    /*自定义模版样式方案编辑页*/
    public static final String FORM_SPREADSTYLE = "bcm_spreadstyle";

    /**
     * Same text as FORM_BCM_LINKAGEMAPPING. It is also the prefix of FORM_LINKAGEMAPPINGCONFIG on
     * the next line.
     */
    public static final String KEY_LINKAGEMAPPING = "bcm_linkagemapping";
    /**
     * KEY_LINKAGEMAPPING's text plus config, without a separator.
     */
    public static final String FORM_LINKAGEMAPPINGCONFIG = "bcm_linkagemappingconfig";
    /**
     * 报表期初创建
     */
    public static final String FORM_RPTLINKAGE_ENTRY = "bcm_rptlinkage_entry";
    /**
     * 基础信息设置
     */
    public static final String FORM_LINKAGEBASEINFOSET = "bcm_linkagebaseinfoset";
    /**
     * 联动映射关系进入明细后查看所有维度弹出页面
     */
    public static final String FORM_LINKAGEDIMSHOWSELECT = "bcm_linkagedimshowselect";
    /**
     * 新增联动映射进入弹出设置维度界面
     */
    public static final String FORM_LINKAGEDIMSETSELECT = "bcm_linkagedimsetselect";
    /**
     * 批量修改页面
     */
    public static final String FORM_LINKAGEMODIFYGROUPNAME = "bcm_modifygroupname";

    /**
     * 联动映射编辑界面选择方案生效的范围
     */
    public static final String FORM_LINKAGESCOPEOFCREATE = "bcm_linkagescopeofcreate";

    /* 汇率方案编辑界面-条件设置设置期初维度字段(一个汇率设置一条) */
    public static final String KEY_BEGINPERIODDIMS = "bcm_beginperioddims";

    /**
     * Begins with bcm_convertdiff, a stem shared with the convert-difference report and formula
     * keys.
     */
    public static final String KEY_CONVERTDIFFERENCELIST = "bcm_convertdifferencelist";
    /**
     * 创建集成方案(预算平台)
     */
    public static final String FORM_ISSCHEME = "bcm_isscheme";
    /**
     * 判断是否集成所需模型
     */
    public static final String FORM_NGMODEL = "bcm_isngmodel";
    /**
     * 集成平台模型
     */
    public static final String FORM_EPM_MODEL = "epm_model";

    /**
     * 数据集表
     */
    public static final String FORM_EB_DATASET = "eb_dataset";
    /**
     * 集成平台维度
     */
    public static final String FORM_EPM_DIMENSION = "epm_dimension";

    /**
     * 集成提数视图
     */
    public static final String FORM_ISDIMMAPVIEW = "bcm_isdimmapview";
    /**
     * 集成提数视图2.0
     */
    public static final String FORM_ISDIMMAPVIEW_V2 = "bcm_isdimmapview_v2";
    /**
     * 集成提数视图-模式
     */
    public static final String FORM_ISIMPORTMODE = "bcm_isimportmode";

    /**
     * ERP工作空间列表
     */
    public static final String FORM_AI_SETTING ="bcm_aisetting";

    /**
     * 提数模式映射维护功能(字段映射参数界面)
     */
    public static final String FORM_AIMAPPINGSETTING ="bcm_aimappingsetting";

    /**
     * 提数模式映射维护功能
     */
    public static final String FORM_AIMAPPINGOPTION = "bcm_aimappingoption";
    /**
     * 数据集成-模式
     */
    public static final String FORM_DI_IMPORTMODE = "di_importmode";

    /**
     * 数据集成清空数据配置
     */
    public static final String FORM_DI_CLEARDATACONFIG = "di_cleardataconfig";
    /**
     * 集成获取模式
     */

    public static final String FORM_ACQUISITIONMODE = "bcm_acquisitionmode";

    /**
     * 模板选择器
     */
    public static final String FORM_TEMPLATESELECT = "bcm_templateselect";

    /**
     * ERP系统额外字段设置
     */
    public static final String FORM_EXTTARGFIELDSETTING ="bcm_exttargfieldsetting";

    /**
     * 成员映射设置页面
     */
    public static final String FORM_ISMEMMAPSETTING ="bcm_ismemmapsetting";

    /**
     * Prefix of FORM_ISDIMMAPVIEW, FORM_ISDIMMAPVIEW_V2 and FORM_AUTOLOG's bcm_isdimmap_autolog,
     * so startsWith on this value matches four keys.
     */
    public static final String FORM_ISDIMMAP = "bcm_isdimmap";
    /**
     * Begins with bcm_isbase, which no other value here starts with.
     */
    public static final String FORM_ISBASEENTLIST = "bcm_isbaseentlist";
    /**
     * Begins with bcm_issingle, distinct from the group map key two lines down.
     */
    public static final String FORM_ISSINGLEMAP = "bcm_issinglemap";
    // 生效列表维护
    public static final String FORM_ISGROUPMAP = "bcm_isgroupmap";
    /**
     * Begins with bcm_ismap, a stem this value alone uses.
     */
    public static final String FORM_ISMAPJSON = "bcm_ismapjson";
    /**
     * The literal is bcm_iniruledata. It does not start with bcm_is, unlike the values around it.
     */
    public static final String FORM_INIRULEDATA = "bcm_iniruledata";
    /**
     * Begins with bcm_isscheme, the full text of FORM_ISSCHEME, and is itself the prefix of
     * FORM_ISSCHEMEASSIGNENTITY.
     */
    public static final String FORM_ISSCHEMEASSIGN = "bcm_isschemeassign";
    /**
     * 数据集成清空单据
     */
    public static final String FORM_ISCLEARDATACONFIG = "bcm_iscleardataconfig";

    /**
     * FORM_ISSCHEMEASSIGN's text plus entity, joined without a separator.
     */
    public static final String FORM_ISSCHEMEASSIGNENTITY = "bcm_isschemeassignentity";
    /**
     * Starts with bcm_isscheme. Prefix tests on FORM_ISSCHEME's value therefore match this key,
     * the collect-log key and the scheme-list keys as well.
     */
    public static final String FORM_ISSCHEMEEXECUTEREC = "bcm_isschemeexecuterec";
    /**
     * Differs from FORM_SCHEMECOLLECTLOG further down only by the is after bcm_.
     */
    public static final String FORM_ISSCHEMECOLLECTLOG = "bcm_isschemecollectlog";

    /**
     * 公式设置单据
     */
    public static final String FORM_ISFORMULASETTING = "bcm_isformulasetting";

    /**
     * 方案任务分类维护
     */
    public static final String FORM_SCHEMECATALOG = "bcm_schemecatalog";
    /**
     * 集成方案维护
     */
    public static final String FORM_SCHEMEENTITY = "bcm_schemeentity";
    /**
     * Its text is a prefix of FORM_DIMMAPPINGWELKIN's bcm_dimmappingwelkin.
     */
    public static final String FORM_DIMMAPPING = "bcm_dimmapping";
    /**
     * Begins with bcm_dimmember, a stem not shared with FORM_DIMMEMBWELKIN's bcm_dimmembwelkin
     * beyond bcm_dimmemb.
     */
    public static final String FORM_DIMMEMBERMAPPING = "bcm_dimmembermapping";
    /**
     * Begins with bcm_dimcomb, shared with FORM_DIMCOMBWELKIN.
     */
    public static final String FORM_DIMCOMBMAPPING = "bcm_dimcombmapping";
    /**
     * Same text as FORM_DIMENSION_LIST, so the two names are interchangeable.
     */
    public static final String FORM_DIMENSIONMANAGER = "bcm_dimensionmanager";
    /**
     * Begins with bcm_scheme, so it matches the same prefix as the assign, move and execute-record
     * scheme keys.
     */
    public static final String FORM_SCHEMESCENE = "bcm_schemescene";
    /**
     * 主数据
     */
    public static final String FORM_DSMAINDATA = "bcm_dsmaindata";
    /**
     * 币种主数据
     */
    public static final String FORM_DSCURRMAINDATA = "bcm_dscurrmaindata";
    /**
     * 组织主数据
     */
    public static final String FORM_DSORGMAINDATA = "bcm_dsentitymaindata";
    /**
     * 科目主数据
     */
    public static final String FORM_DSACCOUTMAINDATA = "bcm_dsacctmaindata";
    /**
     * 调整过程主数据
     */
    public static final String FORM_DSADJUSTDATA = "bcm_dsadjustdata";

    /**
     * 主动下发日志询问框
     */
    public static final String FORM_DSLGADJUSTDATA = "bcm_dslgadjdata";
    /**
     * Differs from FORM_ISSCHEMEASSIGN only by the missing is. It is the prefix of
     * FORM_SCHEMEASSIGNENTITY on the next line.
     */
    public static final String FORM_SCHEMEASSIGN = "bcm_schemeassign";
    /**
     * FORM_SCHEMEASSIGN's text plus entity, joined without a separator.
     */
    public static final String FORM_SCHEMEASSIGNENTITY = "bcm_schemeassignentity";

    /**
     * 映射字段动态化游标
     */
    public static final String FORM_DIMNOMAPPINGVIEW ="bcm_nomappingview";
    /**
     * Begins with bcm_nomapping, the full text of FORM_DIMNOMAPPINGVIEW's stem bcm_nomappingview
     * only up to bcm_nomapping, so each key needs an exact comparison.
     */
    public static final String FORM_DIMNOMAPPINGWELKINVIEW = "bcm_nomappingwelkinview";

    /**
     * Begins with bcm_scheme, so it falls under the same prefix as the other non-is scheme keys.
     */
    public static final String FORM_SCHEMEMOVE = "bcm_schememove";
    /**
     * Begins with bcm_srcdim, shared with FORM_SRCDIMBASEDATA on the next line.
     */
    public static final String FORM_SRCDIMMEMBENTRY = "bcm_srcdimmembentry";
    public static final String FORM_SRCDIMBASEDATA = "bcm_srcdimbasedata";
    /**
     * Same tail as FORM_DI_MULTISELECT_F7 but with the bcm_ prefix instead of di_.
     */
    public static final String FORM_MULTISELECT_F7 = "bcm_multiselect_f7";
    /**
     * Begins with bcm_isexcel, which no other value here starts with.
     */
    public static final String FORM_ISEXCELIMPORT_CONFIG = "bcm_isexcelimport_config";
    public static final String FORM_ISINIENAMERULE = "bcm_isinienamerule";

    /**
     * The ds_ group starts here. These keys share no prefix with the bcm_ keys, so a bcm_ filter
     * excludes all of them.
     */
    public static final String FORM_DS_ENTITY = "ds_orgunit";
    /**
     * Its text is a prefix of FORM_DS_ACCOUNTTABLE's ds_accounttable.
     */
    public static final String FORM_DS_ACCOUNTVIEW = "ds_account";
    public static final String FORM_DS_ACCOUNTTABLE = "ds_accounttable";
    public static final String FORM_DS_RPTITEM = "ds_rptitem";
    /**
     * Its text is a prefix of nothing else in the ds_ group, because the fiscal-period key reads
     * ds_fiscalperiod.
     */
    public static final String FORM_DS_YEARPERIODSRCDIM = "ds_period";
    public static final String FORM_DS_CURRENCY = "ds_currency";
    public static final String FORM_DS_CHANGETYPE = "ds_changetype";
    public static final String FORM_DS_DATAELEMENT = "ds_dataelement";
    /**
     * Begins with ds_asstact, which is FORM_DS_ASSTACT's full text. A startsWith on that value
     * matches this key and the group key as well.
     */
    public static final String FORM_DS_ASSTACTTYPE = "ds_asstacttype";
    public static final String FORM_DS_ASSTACTGROUP = "ds_asstactgroup";
    /**
     * Prefix of both ds_asstacttype and ds_asstactgroup.
     */
    public static final String FORM_DS_ASSTACT = "ds_asstact";
    public static final String FORM_DS_REPORTTYPE = "ds_reporttype";
    /**
     * Begins with ds_report, shared with FORM_DS_REPORTTYPE.
     */
    public static final String FORM_DS_REPORTPERIOD = "ds_reportperiod";
    public static final String FORM_DS_CUSTOMER = "ds_customer";
    public static final String FORM_DS_SUPPLIER = "ds_supplier";
    /**
     * Begins with ds_src, which no other ds_ value starts with.
     */
    public static final String FORM_DS_SRCSYSTYPE = "ds_srcsystype";
    /**
     * Begins with bcm_scheme. It differs from FORM_ISSCHEMEEXECUTEREC only by the missing is.
     */
    public static final String FORM_SCHEMEEXECUTEREC = "bcm_schemeexecuterec";
    /**
     * Differs from FORM_ISSCHEMECOLLECTLOG only by the missing is after bcm_.
     */
    public static final String FORM_SCHEMECOLLECTLOG = "bcm_schemecollectlog";
    /**
     * Begins with ds_fiscal, shared with FORM_DS_FISCALPERIOD on the next line.
     */
    public static final String FORM_DS_FISCALYEAR = "ds_fiscalyear";
    public static final String FORM_DS_FISCALPERIOD = "ds_fiscalperiod";

    /**
     * Its text begins with FORM_DIMMAPPING's bcm_dimmapping followed by welkin.
     */
    public static final String FORM_DIMMAPPINGWELKIN = "bcm_dimmappingwelkin";
    public static final String FORM_DIMMEMBWELKIN = "bcm_dimmembwelkin";
    public static final String FORM_DIMCOMBWELKIN = "bcm_dimcombwelkin";
    /**
     * Begins with bcm_isevent, which no other value here shares.
     */
    public static final String FORM_ISEVENTLOG = "bcm_iseventlog";
    /**
     * Begins with bcm_eas, which no other value here starts with.
     */
    public static final String FORM_EASMEMBERMAP = "bcm_easmembermap";
    /**
     * 操作日志
     */
    public static final String FORM_SYS_LOG_OPERATION = "bcm_sys_log_operation";
    /**
     * 提取方式
     */
    public static final String FORM_FETCHTYPE = "bcm_fetchtype";

    /**
     * 主数据日志询问框
     */
    public static final String FORM_DSENTITYMAINDATA = "bcm_dsentitymaindata";

    /**
     * 查询工作台-查询空间设置
     */
    public static final String KEY_ISSHEETMAPPING ="bcm_issheetmapping";
    /**
     * 查询空间-单据列表
     */
    public static final String FORM_ISSHEETMAPPINGLIST = "bcm_issheetmappinglist";
    /**
     * 查询空间-单据
     */
    public static final String FORM_ISSHEETMAPPING = "bcm_issheetmappingedit";
    /**
     * 界面维度combo框，选择页面维度取数
     */
    public static final String FORM_ISSPAGEMEMSELECT = "bcm_isspagememberselect";
    /**
     * Begins with bcm_isspage, as does FORM_ISSPAGEMEMSELECT's bcm_isspagememberselect.
     */
    public static final String FORM_ISSPAGEDIMSELECT = "bcm_isspagedimselect";

    /**
     * 小程序接入
     */
    public static final String FORM_ISRPASCHEME = "bcm_isrpascheme";
    /**
     * 浮动区域映射方案关联情况
     */
    public static final String FORM_ISFLOATAREAMAPPING = "bcm_isfloatareamapping";


    /**
     *列表导出功能-合计
     */
    public static final String BCM_ISGROUPSETTING4EXPORT = "bcm_isgroupsetting4export";
    /**
     * Begins with bcm_isgroupsetting, the same stem as BCM_ISGROUPSETTING4EXPORT and the groupby
     * key on the next line.
     */
    public static final String BCM_ISGROUPSETTINGFEILDS ="bcm_isgroupsettingfeilds";
    /**
     * A third key on the bcm_isgroupsetting stem. Only exact comparison separates it from its two
     * neighbours.
     */
    public static final String BCM_ISGROUPSETTINGGROUPBY ="bcm_isgroupsettinggroupby";

    /**
     * Starts with t_bcm_ rather than bcm_, like KEY_USERDEFINEDMEMBER_TABLE, so a bcm_ prefix test
     * does not match it.
     */
    public static final String BCM_RPAENTITYENTRY = "t_bcm_rpaentityentry";

    /**
     * Begins with bcm_isrpt, which no other value here starts with.
     */
    public static final String BCM_ISRPTSCHEMELIST = "bcm_isrptschemelist";

    /**
     * 审核录入-选择需要录入信息的重要性水平分项
     */
    public static final String FORM_CHECKEDBASICINFO = "bcm_checkedbasicinfo";

    /**
     * 审核录入-选择需要录入信息的重要性水平分项单独界面
     */
    public static final String FORM_CHECKEDBASICSINGLEINFO= "bcm_chkinfosubpage";


    /**
     * 保存重要性水平子分录字段公式表
     */
    public static final String FORM_CHECKEDFORMULA = "bcm_checkedformula";

    /**
     * 审核录入-主界面
     */
    public static final String FORM_CHECKEDMAINPAGE = "bcm_checkedmainpage";


    /**
     * 审核清单-新建、查看界面
     */
    public static final String FORM_CHECKUPLIST = "bcm_checkuplist";


    /**
     * 审核清单-展示设置
     */
    public static final String FORM_CHKDISPLAYSETTING = "bcm_chkdisplaysetting";

    /**
     * 审核清单-公式设置
     */
    public static final String FORM_CHKFORMULASETTING = "bcm_chkformulasetting";

    /**
     * 审核 -生效报表
     */
    public static final String FORM_CHKREPORT= "bcm_chkreport";

    /**
     *  审核单据录入-设置生效单据
     */
    public static final String FORM_CHKSETTINGRPT= "bcm_chksettingrpt";
    /**
     * 审核清单-发言纪要
     */
    public static final String FORM_CHKSPEECHLIST= "bcm_chkspeechlist";


    /**
     * 审核清单-公式设置-表体
     */
    public static final String FORM_CHKFORMULASETTING_ENTITY = "bcm_chkformulasetting.memberrange";


    /**
     * 审核清单-提交结果过步调整-强制勾稽不平衡
     */
    public static final String FORM_CHKFORCEPASSNOTE = "bcm_chkforcepassnote";


    /**
     * 审核单据录入-录入备注信息界面
     */
    public static final String FORM_CHKNOTEEDIT_ENTITY = "bcm_chknoteedit";
    /**
     * 审核单据录入备注信息（quickcard界面）
     */
    public static final String FORM_CHKNOTEINFO = "bcm_chknoteinfo";
    /**
     * 审核单据录入-重要性水平-交互公式
     */
    public static final String FORM_SCHEME = "bcm_isscheme";

    /**
     * 附件
     */
    public static final String FORM_CHKATTACHMENT = "bcm_chkattachment";

    /**
     * 审核单据录入附件
     */
    public static final String FORM_CHKBATCHEDIT = "bcm_chkbatchedit";

    /**
     *审计工作包取数报表
     */
    public static final String REPORT_LOADING = "report_loading";




    //重要性水平业务填报-应用参数
    public static final String KEY_SCENEPERIOD = "sceneperiod";
    /**
     * A bare lower-case key with no module prefix.
     */
    public static final String KEY_BASEDATAID = "fbasedataid";
    /**
     * 场景币种精度设置单据
     */
    public static final String FORM_SCENE_CURRENCYSCALE = "bcm_scene_currencyscale";
    /**
     * This and the next three values are short lower-case words without bcm_. They share no common
     * prefix with FORM_SCENE_CURRENCYSCALE above them.
     */
    public static final String FORM_SCENE_CURRENCYSCALE_ID = "currencyid";
    /**
     * Shares the currency stem with the id and name keys on the neighbouring lines.
     */
    public static final String FORM_SCENE_CURRENCYSCALE_NUM = "currencynum";
    /**
     * The third of three keys starting with currency, so a startsWith on currency matches id, num
     * and name alike.
     */
    public static final String FORM_SCENE_CURRENCYSCALE_NAME = "currencyname";
    /**
     * Unlike its three neighbours, it does not begin with currency.
     */
    public static final String FORM_SCENE_CURRENCYSCALE_SCALE = "cbscale";

    /**
     * 附件
     */
    public static final String BCM_CHKATTACHMENT = "bcm_chkattachment";
    /**
     * 确认审核完成-选择要上传的重要性水平选项
     */
    public static final String FORM_CHECKCONFIRM = "bcm_checkconfirm";

    /**
     * 审核报表录入-不批量处理提醒弹窗
     */
    public static final String TEMPLATE_CELL_NOT_CROSS = "not_cross";
    /**
     * 审核报表录入-穿透单据弹窗
     */
    public static final String TEMPLATE_CELL_CROSS_NUMS = "cross_nums";
    /**
     * 审计证据报表录入-报表编码
     */
    public static final String TEMPLATE_CELL_CROSS_NAME = "cross_name";
    /**
     * 审核报表录入-支持录入
     */
    public static final String TEMPLATE_CELL_EDIT_CROSS = "edit_cross";

    /**
     * 审核报表录入-批量处理时跳过不更新
     */
    public static final String TEMPLATE_CELL_SKIP_UPDATE = "skip_update";


    /**
     * Of the five TEMPLATE_CELL_ formula keys, formula_name, formula_number and
     * formula_edit_thistime start with formula_, while defined_formula and no_formula end with
     * _formula. A prefix test on formula_ therefore picks up three of the five.
     */
    public static final String TEMPLATE_CELL_FORMULA_NAME = "formula_name";
    /**
     * The value is formula_number, ending in number rather than nums.
     */
    public static final String TEMPLATE_CELL_FORMULA_NUMS = "formula_number";
    /**
     * Ends with _formula instead of starting with formula_, so the formula_ prefix does not match
     * it.
     */
    public static final String TEMPLATE_CELL_DEFINED_FORMULA = "defined_formula";
    /**
     * Ends with _formula, like defined_formula on the line above.
     */
    public static final String TEMPLATE_CELL_NO_FORMULA = "no_formula";
    /**
     * Starts with formula_edit, a stem no other value here uses.
     */
    public static final String TEMPLATE_CELL_FORMULA_EDIT_THISTIME = "formula_edit_thistime";

    /**
     * 字段前缀：
     *     BCM_RIGHTS__ : 权限维护内容
     *     BCM_RIGHTINFOLIST_ ：权限维护列表
     *     BCM_RIGHTSINFO__ ： 维护来源数据（人名和对应的模板的每次维护数据）
     */
    // 模板-权限信息列表
    public static final String BCM_RIGHTSINFO = "bcm_rightsinfo";
    // 权限维护列表
    public static final String BCM_RIGHTINFOLIST = "bcm_rightinfolist";
    /**
     * Its text begins with BCM_RIGHTSINFO's bcm_rightsinfo followed by data, so a startsWith on
     * that value matches both.
     */
    public static final String BCM_RIGHTSINFODATA = "bcm_rightsinfodata";

    /**
     * 底稿底稿页面设置
     */
    public static final String FORM_PAPERPAGESET = "bcm_paper_pagesetting";
    /**
     * 底稿列表
     */
    public static final String FORM_BCM_PAPERLIST = "bcm_paperlist";
    /**
     * 底稿调整模板填制
     */
    public static final String FORM_TEMPLATE_ORDER_POPUP = "bcm_template_order_popup";
    /**
     * 底稿底稿模板填制
     */
    public static final String FORM_PAPERTEMPLATE = "bcm_papertmpl_process";

    /**
     * 底稿操作新增页面
     */
    public static final String FORM_WORKPAPER = "bcm_workpaper";

    /**
     * 底稿列头编辑主面设置
     */
    public static final String FORM_COLEDIT = "bcm_coldimension";

    /**
     * 底稿表格显示
     */
    public static final String FORM_MULTI_WORKPAPER = "bcm_multiworkpaper";

    /**
     * 用户分配权限
     */
    public static final String FORM_BCM_USER_ASSIGNPERM = "bcm_user_assignperm";
    /**
     * 维度权限分配
     */
    public static final String FORM_FIDM_USER_ASSIGNPERM = "fidm_user_assignperm";
    /**
     * 影响力角色权限分配（用户）
     */
    public static final String FORM_EB_BCM_USER_ASSIGNPERM = "bcm_eb_user_assignperm";
    /**
     * 角色
     */
    public static final String FORM_BCM_ROLE = "bcm_role";
    /**
     * 平台-授权（复制授权)
     */
    public static final String FORM_BCM_COPYPERM = "bcm_copyperm";
    /**
     * 维度权限-授权（复制授权)
     */
    public static final String FORM_FIDM_COPYPERM = "fidm_copyperm";
    /**
     * 用户组织
     */
    public static final String FORM_BCM_USER_PERM = "bcm_usergroupuser";
    /**
     * 功能点授权
     */
    public static final String PERM_DISFUNPERM = "perm_disfunperm";
    /**
     * 基准看板角色与用户组织对应关系
     */
    public static final String FORM_BCM_ROLEUSERORG = "bcm_roleuserorg";
    /**
     * 基准看板用户组织对应角色
     */
    public static final String FORM_BCM_ROLEORGUSER = "bcm_roleorguser";
    /**
     * 维度权限基准看板角色与用户组织对应关系
     */
    public static final String FORM_FIDM_ROLEUSERORG = "fidm_roleuserorg";
    /**
     * 维度权限基准看板用户组织对应角色
     */
    public static final String FORM_FIDM_ROLEORGUSER = "fidm_roleorguser";

    /**
     * 维度权限授权
     */
    public static final String FORM_FIDM_AUTH = "fidm_auth";

    /**
     * 影响力角色与用户组织对应关系
     */
    public static final String FORM_EB_ROLEORGUSER = "eb_perm_user_assignrole";
    /**
     * 基准看板用户分配角色
     */
    public static final String FORM_BCM_USER_ASSIGNROLE = "bcm_user_assignrole";
    /**
     * 维度权限基准看板用户分配角色
     */
    public static final String FORM_FIDM_USER_ASSIGNROLE = "fidm_user_assignrole";
    /**
     * 用户组树
     */
    public static final String FORM_BOS_USERGROUPTREE = "bos_usergrouptree";
    /**
     * 同期授权
     */
    public static final String FORM_BOS_COPYPERM = "bos_copyperm";
    /**
     * 禁用功能点列表
     */
    public static final String FORM_BCM_SYSTEMPERM_REPORT = "bcm_systemperm_report";

    /**
     * 枚举维护
     */
    public static final String FORM_BCM_ENUMVALUE= "bcm_enumvalue";

    /**
     * 枚举单据
     */
    public static final String FORM_BCM_ENUMEDIT = "bcm_enumedit";

    /**
     * 个性化配置单据
     */
    public static final String FORM_BCM_CONFIGSETTING= "bcm_configsetting";
    /**
     * 批量配置开关
     */
    public static final String FORM_BCM_BATCHCONFIGSETTING= "bcm_batchconfigsetting";
    /**
     * 合并检查个性化配置
     */
    public static final String FORM_BCM_MERGECHKCONFIG="bcm_mergechkconfig";
    /**
     * 调整填制兼容老版本界面切换
     */
    public static final String FORM_BCM_ADJUSTBIZTYPECONFIG="bcm_adjustbiztypeconfig";

    /**
     * CM031_重要性水平下浮区域单元格颜色配置
     */
    public static final String BCM_FLOATCOLORCONFIG="bcm_floatcolorconfig";


    /**
     * CM024_旧版本留存项配置
     */
    public static final String FORM_BCM_CONFIGSETTINGCM024= "bcm_configsetting_cm024";

    /**
     * CM024_个性化配置界面优化版兼容穿透后是否定位（弹窗）
     */
    public static final String FORM_BCM_CONFIGSETTING_EXPTORG="bcm_configsetting_exptorg";


    /**
     * CM021_大数据量报表扩展页数设置
     */
    public static final String FORM_BCM_CONFIGSETTINGCM021= "bcm_configsetting_cm021";


    /**
     * 数据调整进度查询工作台
     */
    public static final String FORM_BCM_RPTADJUSTQUERY_CHECK= "bcm_rptadjustquery_check";
    /**
     * 数据调整进度查询列表
     */
    public static final String FORM_BCM_RPTADJUSTQUERYT= "bcm_rptadjustcheck_queryt";

    /**
     * 长周期界面列表
     */
    public static final String FORM_BCM_EB_REPORT_LIST = "bcm_eb_report_list";

    /**
     * 短周期界面列表
     */
    public static final String FORM_BCM_REPORT_LIST = "bcm_report_list";

    /**
     * 短周期界面列表
     */
    public static final String FORM_BCM_REPORT_SEARCH = "bcm_report_search";


    /**
     * 非财报界面列表
     */
    public static final String FORM_BCM_CSLREPORT_LIST = "bcm_cslreport_list";

    /**
     * 数据检查底部tab页图形化展示
     */
    public static final String FORM_BCM_CHECKMAINPAGE = "bcm_checkmainpage";

    /**
     * 新建调整分录项
     */
    public static final String FORM_BCM_RPTADJUSTENTRY_MERGE = "bcm_rptadjustentry_merge";

    /**
     * 新建抵消分录项
     */
    public static final String FORM_BCM_RPTADJUSTENTRY_OFFSET = "bcm_rptadjustentry_offset";

    /**
     * 新建调整分录项
     */
    public static final String FORM_BCM_RPTADJUSTENTRY_DJUST = "bcm_rptadjustentry_djust";

    /**
     * 新建调整稿复选框合并
     */
    public static final String FORM_BCM_RPTADJUSTDRAFT_MERGE = "bcm_rptadjustdraft_merge";

    /**
     * 新建调整稿复选框抵消
     */
    public static final String FORM_BCM_RPTADJUSTDRAFT_OFFSET = "bcm_rptadjustdraft_offset";
    /**
     * 新建调整稿复选框调整
     */
    public static final String FORM_BCM_RPTADJUSTDRAFT_ADJUST = "bcm_rptadjustdraft_adjust";

    /**
     * 动态报表币种折算差异报告
     */
    public static final String FORM_BCM_CONVERTDIFFINFO = "bcm_convertdiffinfo";
    /**
     * 折算差异报告实体界面
     */
    public static final String FORM_BCM_CONVERTDIFFENTITY = "bcm_convertdiffentity";
    /**
     * 折算差异报告
     */
    public static final String FORM_CONVERTDIFF = "bcm_convertdiffmainpage";


    /**
     * 折算差异报告公式编辑界面
     */
    public static final String FORM_CONVERTDIFF_FORMULA = "bcm_convertdiffformula";

    /**
     * 折算差异报告公式编辑界面
     */
    public static final String FORM_CONVERT_DIFFRANGE = "bcm_convertdiffrange";


    /**
     * 设置业务单元折算基准年
     */
    public static final String FORM_EB_SETBASEYEAR = "bcm_eb_setbaseyear";

    /**
     * 数据结转方案
     */
    public static final String FORM_CARRYENTITY = "bcm_carryentity";

    /**
     *结转规则设置所选维度/科目界面
     */
    public static final String BCM_CARRY_DIM_SETTING = "bcm_carrydimsetting";

    /**
     * 投资关联关系设置
     */
    public static final String FORM_BCM_INVRELATIONSET = "bcm_invrelationset";
    /**
     * 投资关联关系设置页面控制容器
     */
    public static final String FORM_BCM_INVRELATION_SET = "bcm_invrelation_set";
    /**
     * 变动生效页面设置容器
     */
    public static final String FORM_BCM_INVSHARECHANGE = "bcm_invsharechange";
    /**
     * 股权结构维护
     */
    public static final String FORM_BCM_INVSHARERELA = "bcm_invsharerela";
    /**
     * 股权变动维护
     */
    public static final String FORM_BCM_INVCHANGEENTRY = "bcm_invchangeentry";
    /**
     * 股权结构变动表
     */
    public static final String  FORM_BCM_INVSTRUCTURETABLE= "bcm_invstructuretable";
    /**
     * 股权结构维护界面
     */
    public static final String FORM_BCM_INVSHARERELA_REPORT = "bcm_invsharerela_report";
    /**
     * 变动科目配置
     */
    public static final String FORM_BCM_INVCHANGEACCT = "bcm_invchangeacct";
    /**
     * Begins with bcm_invchange, the same stem as the change-account, change-entry and
     * change-formula keys around it.
     */
    public static final String FORM_BCM_INVCHANGESTATUS = "bcm_invchangestatus";
    /**
     * 关联方抵消模板
     */
    public static final String FORM_BCM_INVELIMTEMPLATE = "bcm_invelimtemplate";
    /**
     * 关联方抵消模板源模板选择入口
     */
    public static final String FORM_BCM_INVELIMTEMPLATEBASE = "bcm_invelimtemplatebase";
    /**
     * 模型下所有模板维表。
     */
    public static final String FORM_BCM_INVTEMSELECT = "bcm_invtemselect";
    /**
     *投资关联变动维护二层公式获取精灵。
     */
    public static final String  FORM_BCM_INVCHANGEFORMULA = "bcm_invchangeformula";
    /**
     * 关联方抵消填制列表。
     */
    public static final String FORM_BCM_INVCHANGELIST ="bcm_invelimlist";
    /**
     * 报表调整过程样式方案关联情景。
     */
    public static final String FORM_BCM_TEMPLATEMUTISCENCESET = "bcm_templatemutiscenceset";
    /**
     * 调整稿查看列表
     */
    public static final String FORM_BCM_RPTADJUST_LIST= "bcm_rptadjust_list";
    /**
     * 调整稿基础信息
     */
    public static final String FORM_BCM_ADJUSTBASICINFO= "bcm_adjust_basicinfo";
    /**
     *主动推送日志界面
     */
    public static final String FORM_BCM_WORKPAPER_LIST= "bcm_workpaper_list";

    /**
     * 底稿调整分录配置
     */
    public static final String FORM_BCM_ADJUSTOFFSET_ENTRY= "bcm_adjustoffset_entry";

    /**
     * 底稿调整模板分录关联配置
     */
    public static final String FORM_BCM_ADJUSTOFFSET_BOTTOM= "bcm_adjustoffset_bottom";
    /**
     * 调整稿基础信息
     */
    public static final String FORM_BCM_ADJUSTMENT_BASIC= "bcm_adjustment_basic";
    /**
     * 调整源选择
     */
    public static final String FORM_BCM_ADJUSTMENT_SOURCE= "bcm_adjustment_source";
    /**
     *调整模板过程分录关联界面
     */
    public static final String FORM_BCM_ADJUSTMENT_LINk= "bcm_adjustment_link";

    /**
     * 新版调整填制基础信息界面
     */
    public static final String FORM_BCM_ADJUSTMENTBASICINFO= "bcm_adjustment_basicinfo";
    /**
     * 新版调整填制
     */
    public static final String FORM_BCM_ADJUSTMENTTEMPLATE = "bcm_adjustment_template";
    /**
     * 报表层级余额表
     */
    public static final String FORM_BCM_INV_SHEET_ACC_LAYOUT = "bcm_invsheetacclayout";
    /**
     * 报表层级余额表
     */
    public static final String FORM_BCM_INV_SHEET_TTPL_ENTRYS= "bcm_invsheetttplentrys";

    /**
     * 动态公式配置
     */
    public static final String FORM_ADJERULECOMPUTE= "bcm_adjerulecompute";

    /**
     * 按维度关联下发界面
     */
    public static final String FORM_CWPPORTPROCESS= "bcm_cwpportproces";
    /**
     * Begins with bcm_cwpreport_, shared with the copy-data key on the next line.
     * FORM_CWPPORTPROCESS's bcm_cwpportproces shares only bcm_cwp.
     */
    public static final String FORM_BCM_CWPREPORT_LIST = "bcm_cwpreport_list";
    /**
     * The second key on the bcm_cwpreport_ stem, separated from the list key only by its last
     * word.
     */
    public static final String FORM_BCM_CWPREPORT_COPYDATA= "bcm_cwpreport_copydata";



    /**
     * 年度会计科目配置/编辑界面
     */
    public static final String FORM_ANNUALACCOUNT= "bcm_annualaccount";

    /**
     * 动态科目期初余额表取数
     */
    public static final String FORM_REPORTDATA = "bcm_reportdata_custseting";

    /**
     * 分析方案设计
     */
    public static final String FORM_BCM_ANALYTICSSOLUTION="bcm_analyticssoluentry";

    /**
     * 分析方案数据设计
     */
    public static final String FORM_BCM_ANALYTICSDIMCDESIGN="bcm_analyticsdimdesign";
    /**
     * 分析方案填制
     */
    public static final String FORM_BCM_ANALYTICSSOLUTIONDATA="bcm_analyticssolutiondata";

    /**
     * 分析方案保存记录表
     */
    public static final String FORM_ANALYTICSAVELOG_ENTRY="bcm_analyticsavelog_entry";
    /**
     * 分析数据保存记录日志
     */
    public static final String FROM_ANALYTICSDATASAVELOG_LIST="bcm_analyticsdatasavelog";

    /**
     * 选择基础分析方案
     */
    public static final String FROM_ANALYTICSSOLUTION_LIST="bcm_analyticssolutionlist";


    /**
     * Begins with bcm_saveother, which no other value here shares.
     */
    public static final String FROM_ANALYTICS_SOLUTION_SAVE_OTHER="bcm_saveothersolution";

    /**
     * Begins with bcm_analytics, the stem shared by the solution, design and save-log keys above.
     */
    public static final String FROM_ANALYTICS_QUERY_PANEL="bcm_analyticsquerypanel";

    /**
     * 数据追溯
     */
    public static final String FROM_BCM_DATATRACE="bcm_datatrace";
    /**
     * 记录数据追溯来源
     */
    public static final String BCM_ISDATATRACE_FROM="bcm_isdatatrace_from";

    /**
     * 审核报表结果
     */
    public static final String FROM_BCM_CHECKRECORDLIST="bcm_checkrecordlist";
    /**
     * 审核工作台
     */
    public static final String FROM_BCM_CHECKRECORD="bcm_checkrecord";

    /**
     * 审核环境工作台模板清单查询
     */
    public static final String FROM_BCM_CHECKTMPLLIST="bcm_checktmpllist";
    /**
     * 审核环境工作台模板清单查询
     */
    public static final String FORM_BCM_CHECKTMPL="bcm_checktmpl";
    /**
     * 审核报表存储模板清单
     */
    public static final String FORM_BCM_CHECKTMPL_ASSIGN="bcm_checktmplassignentry";

    /**
     * 审核业务剂量数据查询-目录树
     */
    public static final String FORM_BCM_CHECKTMPL_CATALOG="bcm_checktmplcatalog";

    /**
     * 审核报表结果-汇总
     */
    public static final String FORM_BCM_CHECKRECORDSUM="bcm_checkrecordsum";

    /**
     * 审核记录超链接
     */
    public static final String FORM_BCM_CHECKRECORDLINK="bcm_checkrecord_link";

    /**
     *升级页面插入指引记录,引导项配置
     */
    public static final String FROM_BCM_GUIDEMENU="bcm_guidemenu";

    /**
     *升级页面指引记录列表权限控制
     */
    public static final String FROM_BCM_GUIDEMENUPERM="bcm_guidemenuperm";

    /**
     *菜单介绍升级记录的序表
     */
    public static final String FORM_BCM_MENUPGRADE="bcm_menuupgrade";

    /**
     *菜单介绍升级内容的序表
     */
    public static final String FORM_BCM_MENUTEXT="bcm_menutext";

    /**
     *案取报表子项
     */
    public static final String FROM_BCM_REPORTENTRY_DELETE="bcm_reportentry_delete";

    /**
     * 勾稽关系
     */
    public static final String FROM_BCM_STATUS ="bcm_status";

    /**
     * 非财报流程
     */
    public static final String FROM_BCM_CSLREPORTPROCESS ="bcm_cslreportprocess";

    /**
     * 模板版本列表
     */
    public static final String FROM_BCM_TPLVERSIONLIST ="bcm_tplversionlist";

    /**
     * 模板版本填制
     */
    public static final String FROM_BCM_TPLVERSIONEDIT ="bcm_tplversionedit";

    /**
     * 底稿版本列表
     */
    public static final String FROM_BCM_PAPERTPLVERSIONLIST ="bcm_papertplversionlist";

    /**
     * 底稿版本填制
     */
    public static final String FROM_BCM_PAPERTPLVERSIONEDIT ="bcm_papertplversionedit";

    /**
     * 非财报配置方案
     */
    public static final String FROM_BCM_CSLSCHEME ="bcm_cslscheme";

    /**
     * 非财报配置方案编辑
     */
    public static final String FROM_BCM_CSLSCHEMEEDIT ="bcm_cslschemeedit";

    /**
     * 非财报配置方案添加组织
     */
    public static final String FROM_BCM_CSLSCHEMEADDORG ="bcm_cslschemeaddorg";

    /**
     * 数据协作方协作方案查看
     */
    public static final String FROM_BCM_CSLSCHEMEVIEW ="bcm_cslschemeview";

    /**
     * 非财报导入界面
     */
    public static final String FROM_BCM_CSLSCHEMEIMPORT ="bcm_cslschemeimport";

    /**
     * 附件批量查询
     */
    public static final String FROM_BCM_ADJUSTSHARESEARCH ="bcm_adjustsharesearch";

    /**
     * 附件批量查询
     */
    public static final String FROM_BCM_AJSHAREGLOBALSETTING ="bcm_ajshareglobalsetting";


    /**
     * 非财报填本日期设置
     */
    public static final String FROM_BCM_CSLSCHEMESETDATE ="bcm_cslschemesetdate";


    /**
     * 模板调整
     */
    public static final String FROM_BCM_ADJUSTTEMPLATE ="bcm_adjusttemplate";

    /**
     * 模板调整数据填制
     */
    public static final String FROM_BCM_ADJUSTTEMPLATEDATA ="bcm_adjusttemplatedata";

    /**
     * 调整模板
     */
    public static final String FROM_BCM_ADJUSTTEMPLATE_TMP ="bcm_adjusttemplate_tmp";

    /**
     * 调整模板编辑
     */
    public static final String FROM_BCM_ADJUSTTEMPLATE_EDIT ="bcm_adjusttemplate_edit";

    /**
     * 底稿调整模板编辑
     */
    public static final String FROM_BCM_ADJUSTPAPERTEMPLATE_EDIT ="bcm_adjustpapertempedit";

    /**
     * 底稿调整模板
     */
    public static final String FROM_BCM_ADJUSTPAPERTEMPLATE ="bcm_adjustpapertemplate";



    /**
     * 组织树
     */
    public static final String FORM_BCM_ORGTREE = "bcm_orgtree";
    /**
     * 模板树
     */
    public static final String FORM_BCM_TEMPLATETREE = "bcm_templatetree";

    /**
     * 成员多选查询
     */
    public static final String FORM_BCM_SINGLEMEMBER = "bcm_singlemember";

    /**
     * 成员多选查询汇率
     */
    public static final String FORM_BCM_SINGLEMEMBER_RATE = "bcm_singlemember_rate";

    /**
     * 成员多选查询不带汇总
     */
    public static final String FORM_BCM_SINGLEMEMBER_ROOT = "bcm_singlemember_root";

    /**
     * 重要性水平成员多选查询不带汇总
     */
    public static final String FORM_BCM_SINGLEMEMBER_FLOAT = "bcm_singlemember_float";

    /**
     * 汇总屏蔽规则
     */
    public static final String FORM_BCM_AGGSHIELDRULE= "bcm_aggshieldrule";
    /**
     * 汇总屏蔽规则
     */
    public static final String FORM_BCM_AGGSHIELDRULEDIS= "bcm_aggshieldruledis";
    /**
     *成员信息修改日志
     */
    public static final String FORM_BCM_DIMENSIONMODIFYLOG= "bcm_dimensionmodifylog";
    /**
     *操作日志
     */
    public static final String FORM_BCM_SYSLOGOPERATION= "bcm_sys_log_operation";

    /**
     *动态分配功能弹窗
     */
    public static final String FORM_BCM_ALLOCHKENTITY= "bcm_allocatechkentity";
    /**
     * 流程处理界面
     */
    public static final String FORM_BCM_DEALINFO="bcm_flowdealinfo";
    /**
     * 查看流程意见
     */
    public static final String FORM_BCM_VIEWDEALINFO="bcm_viewdealinfo";
    /**
     * 流程步骤维护
     */
    public static final String FORM_BCM_FLOWSTEP="bcm_flowstep";
    /**
     * 流程设置选择步骤
     */
    public static final String FORM_SELECTFLOWSTEP="bcm_selectflowstep";


    /**
     * 单元格折算
     */
    public static final String FORM_BCM_ENTRYEXCHANGE="bcm_entryexchange";
    /**
     *  导出文件命名规则
     */
    public static final String FORM_BCM_EXPORTFILENAMERULE="bcm_exportfilenamerule";

    /**
     * 单元格折算币种配置
     */
    public static final String FORM_BCM_ENTRYCVTCURRENCY="bcm_entrycvtcurrency";
    /**
     * 截至当期的区间汇率设置
     */
    public static final String FORM_BCM_RATECVTDIFF="bcm_ratecvtdiff";

    /**
     * 业务规则执行进度
     */
    public static final String FORM_BCM_BIZRULEALLOPROCESS="bcm_bizrulealloprocess";

    /**
     *  币种折算设置
     */
    public static final String FORM_BCM_RATECVTSET="bcm_ratecvtset";

    /**
     *  批量导出方案
     */
    public static final String FORM_BCM_BATCHEXPORTPLAN="bcm_batchexportplan";
    /**
     * 批量导出方案明细
     */
    public static final String FORM_BCM_BATCHEXPORTPLANDETAIL="bcm_batchexportplandetail";
    /**
     * 任务列表
     */
    public static final String FORM_BCM_PLANLIST="bcm_planlist";


    /**
     * 智能填报执行日志
     */
    public static final String FORM_BCM_COLLECTLOGCLEARSET="bcm_collectlogclearset";



    /**
     * 默认折算方案
     */
    public static final String DEFAULT_RATE_SCHEME = "DefaultRateScheme";
    /**
     * 折算方案根节点
     */
    public static final String DEFAULT_SCHEME = "DefaultScheme";

    /**
     * Mixed-case text like DEFAULT_RATE_SCHEME and DEFAULT_SCHEME above it. Case-sensitive
     * comparison must use this exact spelling.
     */
    public static final String DEFAULT_RATE_ROOT = "RateEntity";
    /**
     * Its text is a prefix of FORM_HWCONFIGLIST's bcm_hwparamlist.
     */
    public static final String FORM_HWCONFIG="bcm_hwparam";
    /**
     * 参数配置列表
     */
    public static final String FORM_HWCONFIGLIST="bcm_hwparamlist";
    /**
     * 主动下发主数据确认弹窗
     */
    public static final String FORM_DSMDDATA = "bcm_dsmddata";
    /**
     * 审批单权限
     */
    public static final String FORM_APPROVALAUTHORITY = "bcm_approvalauthority";
    /**
     * 审批单权限查看
     */
    public static final String FORM_APPROVALAUTHORITYVIEW ="bcm_approvalauthorityview";

    /**
     * 主数据映射
     */
    public static final String FORM_DSMAPPING = "bcm_dsmapping";
    /**
     * 从中间库取数
     */
    public static final String FORM_FROMMIDDLE = "bcm_frommiddle";

    /**
     * 维度自动化执行日志
     */
    public static final String FORM_AUTOLOG = "bcm_isdimmap_autolog";
    /**
     *临时表升级管理
     */
    public static final String FORM_UPGRADEMANAGE = "bcm_upgrademanage";
    /**
     * Begins with bcm_upgrade, shared with FORM_UPGRADEMANAGE and the tip, status and log keys.
     */
    public static final String FORM_UPGRADECONTENT = "bcm_upgradecontent";
    /**
     * The third key on the bcm_upgrade stem. It is told apart from the others only by its last
     * word.
     */
    public static final String FORM_UPGRADETIP = "bcm_upgradetip";
    /**
     * Begins with bcm_upgrades, a stem no other value shares.
     */
    public static final String FORM_UPGRADESTATUS = "bcm_upgradestatus";
    /**
     * The last of the keys on the bcm_upgrade stem.
     */
    public static final String FORM_UPGRADELOG = "bcm_upgradelog";

    /**
     * The literal reads showprogress, and it must be matched exactly in that spelling.
     */
    public static final String FORM_SHOWPROHRESS = "bcm_showprogress";

    /**
     * 汇总剔除数据日志规则
     */
    public static final String KEY_MERGESTRUCTINFO = "bcm_mergestructinfo";

    /**
     * Begins with bcm_dynamic, shared with DYN_REPORT_LIST's bcm_dynamicreportlist.
     */
    public static final String FORM_DYNAMICREPORT = "bcm_dynamictemplate";
    /**
     * Begins with bcm_ea_, shared with FORM_BCM_EA_DATAPUSH_FORM.
     */
    public static final String BCM_EA_DATAPUSHSCHEMDATA = "bcm_ea_datapushschemdata";
    /**
     * The shortest value here. Every bcm_ key starts with it, but keys that start with report_,
     * eb_, bos_, epm_, fidm_, ds_, di_, far_, perm_, sch_ or t_bcm_ do not. A startsWith on this
     * value therefore splits the constants along those prefixes.
     */
    public static final String BCM = "bcm";
    /**
     * Begins with bcm_convert, the stem of the convert-scheme, convert-path and convert-difference
     * keys.
     */
    public static final String KEY_CONVERTSTATUS = "bcm_convertstatus";

    /**
     *新本币维护界面 的T_BCM_TRIANGLEBASEINFO表的主键id
     */
    public static final String KEY_TRIANGLEBASEINFO = "bcm_trianglebaseinfo";

    /**
     *报表分析跳转当前界面用的分析方案id
     */
    public static final String KEY_ANALYID="key_analyid";
    /**
     * 单据文件列表
     */
    public static final String KEY_BCM_FILELISTENTITY = "bcm_filelistentity";
    /**
     * 管理单据模型
     */
    public static final String DOC_MANAGE_MODEL = "bcm_docmodel";
    /**
     * 单据上传
     */
    public static final String DOC_UPLOAD = "bcm_doc_uploads";
    /**
     * 新增单据分类
     */
    public static final String DOC_ADD = "bcm_docmodel";
    /**
     * 所有移动按钮
     */
    public static final String DOC_MOVE = "bcm_doc_moveto";


    /**
     * 成员列表页面
     */
    public static final String FORM_MEMBERLIST = "bcm_memberlist";
    /**
     * FORM_MEMBERLIST's text plus imp, joined without a separator.
     */
    public static final String FORM_MEMBERLISTIMP = "bcm_memberlistimp";
    /**
     * The EXPT suffix is upper case, unlike the lower-case FORM_MEMBERLIST and FORM_MEMBERLISTIMP.
     * String comparison is case-sensitive, so bcm_memberlist_expt would not match.
     */
    public static final String FORM_MEMBERLIST_EXPT = "bcm_memberlist_EXPT";
    /**
     * bcm模型参数配置
     */
    public static final String FORM_BCM_MODELCONFIGSETTING = "bcm_modelconfigsetting";

    /**
     * 台账配置
     */
    public static final String FORM_BCM_CHECKLEDGERSETTING = "bcm_checkledgersetting";
    /**
     * Begins with bcm_data, a very broad stem also used by the data-collect and data-perm keys, so
     * it needs exact comparison.
     */
    public static final String FORM_BCM_DATAIMPORT = "bcm_dataimport";
    /**
     * Begins with bcm_ea_, like BCM_EA_DATAPUSHSCHEMDATA.
     */
    public static final String FORM_BCM_EA_DATAPUSH_FORM = "bcm_ea_datapush_form";

    /**
     * Its text is a prefix of FORM_BCM_MODELOLAP_RECORDPAGE's bcm_modelolap_recordpage.
     */
    public static final String FORM_BCM_MODELOLAP_RECORD = "bcm_modelolap_record";

    /**
     * Begins with bcm_export, shared with FORM_BCM_EXPORTFILENAMERULE.
     */
    public static final String FORM_BCM_EXPORTURLLIST_FORM = "bcm_exporturllist";

    /**
     * Uses the eb_ prefix, so bcm_ filters exclude it.
     */
    public static final String FORM_EB_CONTROL_VERSION = "eb_controlversion";


    /**
     * An eb_ key beginning with eb_dim, shared with FORM_EB_DIM_MEMBER_MAPPING.
     */
    public static final String FORM_EB_DIM_MATERULE = "eb_dimmaterule";


    /**
     * The second eb_dim key, separated from the previous one only after eb_dim.
     */
    public static final String FORM_EB_DIM_MEMBER_MAPPING = "eb_dimmembermapping";

    /**
     * 业务填报任务列表
     */
    public static final String FORM_EB_TASK_LIST = "eb_tasklist";

    /**
     * 单元格映射-大表样式
     */
    public static final String FORM_BCM_ISCELLMAPPINGSPREAD ="bcm_iscellmappingspread";

    /**
     * 单元格映射-数据
     */
    public static final String BCM_ISCELLMAPPINGDATA ="bcm_iscellmappingdata";

    /**
     * 单元格映射
     */
    public static final String BCM_ISCELLMAPPING = "bcm_iscellmapping";

    /**
     * 调整稿变更版本号记录表
     */
    public static final String FORM_BCM_ADJUSTUPSTATUS = "bcm_adjustupdatestatus";


    /**
     * 联查维度成员权限表
     */
    public static final String BCM_UNION_PERM = "bcm_unionperm";

    /**
     * 审计底稿权限points
     */
    public static final String BCM_AUTH = "bcm_auth";

    /**
     * Begins with bcm_log, which no other value here starts with.
     */
    public static final String FORM_BCM_LOGSETTING = "bcm_logsetting";

    /**
     * 模型复制转移
     */
    public static final String FORM_BCM_MODELCOPYANDTRANSFER = "bcm_modelcopyandtransfer";

    /**
     * 单元格公式
     */
    public static final String BCM_CELL_FORMULA = "bcm_cellformula";

    /**
     * My template bcm mytemplate cell lock
     */
    public static final String BCM_MYTEMPLATE_CELLLOCK = "bcm_mytemplate_celllock";

    /**
     * Begins with bcm_basedata, a stem no other value here shares.
     */
    public static final String FORM_BCM_BASEDATAIMPORT = "bcm_basedataimport";

    /**
     * 多维选择器动态模板列表
     */
    public static final String FORM_MULMEMBERF7_TEM_DY = "bcm_mulmemberf7base_dy";

    /**
     * 动态单据入参数封装
     */
    public static final String BCM_DSPPARAMENTITY = "bcm_dspparamentity";


    /**
     * 临时表升级-api重路由单据
     */
    public static final String FORM_DISPATCHPARAM = "bcm_dispatchparam";

    /**
     * new报告反馈：统一维护单据
     */
    public static final String FORM_INTEL_SCHEDULE_LIST ="bcm_intelschedulelist";

    /**
     * new报告反馈：统一维护单据编辑界面
     */
    public static final String FORM_INTEL_SCHEDULE ="bcm_intelschedule";

    /**
     * new报告反馈：统一维护单据子界面
     */
    public static final String FORM_INTEL_SCHEDULE_LOG ="bcm_intelschedule_log";


    /**
     * Begins with bcm_intelschedule_log, the full text of FORM_INTEL_SCHEDULE_LOG, followed by
     * temp.
     */
    public static final String FORM_INTEL_SCHEDULE_LOG_TEMP ="bcm_intelschedule_logtemp";


    /**
     * Begins with bcm_schedule, not bcm_intelschedule, so the intelschedule prefix does not match
     * it.
     */
    public static final String FORM_INTEL_SCHEDULE_STATUS_LOG ="bcm_schedule_statuslog";

    /**
     * Uses the sch_ prefix, shared only with FORM_SCH_JOB.
     */
    public static final String FORM_SCH_SCHEDULE = "sch_schedule";

    /**
     * The second sch_ key.
     */
    public static final String FORM_SCH_JOB = "sch_job";

    /**
     * Begins with bcm_doc_, shared with DOC_UPLOAD and DOC_MOVE, but not with the bcm_docmodel
     * keys, which have no underscore after doc.
     */
    public static final String DOC_MANAGE = "bcm_doc_manage";
    /**
     * Begins with bcm_form, which no other value here starts with.
     */
    public static final String FORM_LIST = "bcm_form_list";

    /**
     * Begins with bcm_dynamic, like FORM_DYNAMICREPORT's bcm_dynamictemplate.
     */
    public static final String DYN_REPORT_LIST = "bcm_dynamicreportlist";

    /**
     *构造合并工作台:保留2期提数
     */
    public static final String FORM_CONVERT_SETTING = "bcm_convert_setting";
    /**
     * Begins with bcm_convert, not bcm_convert_, so it and FORM_CONVERT_SETTING part ways after
     * convert.
     */
    public static final String FORM_CONVERT_FORMULAEDIT = "bcm_convertformula_edit";

    /**
     * 第二版本的构造合并工作台
     */
    public static final String BCM_ISSCHEMELIST ="bcm_isschemelist";
    /**
     * Starts with bcm_isscheme, so FORM_ISSCHEME prefix tests include it. The trailing 2 belongs
     * to the value.
     */
    public static final String BCM_ISSCHEMECOLLECTLIST2 = "bcm_isschemecollectlist2";
    /**
     * Same text as FORM_INITPERIODLIST, so both names denote one key.
     */
    public static final String BCM_INITPERIODLIST = "bcm_initperiodlist";
    /**
     * Begins with bcm_adjustcvt, a stem shared with no other value.
     */
    public static final String BCM_ADJUSTCVTSETTING = "bcm_adjustcvtsetting";

    /**
     * 数据权限结果历史追溯功能
     */
    public static final String FORM_BCM_DATAPERMLOG = "bcm_datapermlog";

    /**
     * 功能权限维护
     */
    public static final String FORM_PERM_FUNCTIONPERM = "perm_functionperm";
    /**
     * 功能权限日志记录
     */
    public static final String FORM_BCM_FUNCTIONPERMLOG = "bcm_functionpermlog";
    /**
     *   功能权限维护日志记录表
     */
    public static final String FORM_BCM_FUNCTIONPERM_LOG = "bcm_functionperm_log";

    /*通用三张表，关联方抵消表*/

    public static final String FROM_INVLIMSHEET = "bcm_invlimsheet";
    /**
     * Its text begins with FROM_INVLIMSHEET's bcm_invlimsheet followed by entity. The copy-from
     * key further down also starts with that text.
     */
    public static final String FORM_INVLIMSHEET_ENTITY = "bcm_invlimsheetentity";

    /**
     * 交互报表记录表
     */
    public static final String FORM_INTR_REPORT_ENTITY = "bcm_intrreportentity";
    /**
     * Begins with bcm_intrreport, shared with FORM_INTR_REPORT_ENTITY and BCM_INTR_REPORT_NOTICE.
     */
    public static final String FORM_INTR_TMPL_RPT_RECORD = "bcm_intrreportrecord";

    /**
     * 交互报表填制页签和列表接口
     * */
    public static final String FORM_BCM_ADJSETTING = "bcm_adjsetting";
    /**
     * 填制列表
     * */
    public static final String FORM_BCM_ADJSETTINGLIST = "bcm_adjsettinglist";

    /**
     * The third key on the bcm_intrreport stem.
     */
    public static final String BCM_INTR_REPORT_NOTICE = "bcm_intrreportnotice";
    /**
     * Begins with bcm_intrfield, which no other value here starts with.
     */
    public static final String BCM_INTR_FIELD_F7 = "bcm_intrfield_f7";
    /**
     * The literal reads bcm_intrmutilexport, and it must be matched exactly in that spelling.
     */
    public static final String BCM_INTR_MULTI_EXPORT = "bcm_intrmutilexport";

    /**
     * A bare key without bcm_. It ends with template_model, the full text of KEY_TEMPLATE_MODEL,
     * so an endsWith on that value matches both.
     */
    public static final String KEY_PAPER_TEMPLATE_MODEL = "paper_template_model";

    /**
     * 底稿旧版模板填制界面一（新版简单字段维度取数逻辑）(SIMPLE_FIELD)
     */
    public static final String FORM_PAPERTPL_FIELDLIST = "bcm_papertpl_fieldlist";

    /**
     * 公式设置导入获取数据
     * */
    public static final String FORM_INTRFORMULA = "bcm_intrformula";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_MFFUNCTIONSET = "bcm_mffunctionset";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_GEVFUNCTIONSET = "bcm_gevfunctionset";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_ESPFUNCTIONSET = "bcm_espfunctionset";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_LYVFUNCTIONSET = "bcm_lyvfunctionset";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_DVBFUNCTIONSET = "bcm_dvbfunctionset";

    /**
     * 公式取值函数公共界面
     */
    public static final String FORM_PNFUNCTIONSET = "bcm_pnfunctionset";

    /**
     * Begins with bcm_intrdim, a stem no other value here shares.
     */
    public static final String FORM_DIMFIELDSCOPE = "bcm_intrdimfieldscope";


    /*
      功能： 推扩模型
     */
    public static final String EXTENDS_MODEL = "bcm_extendsmodel";
    /**
     * Its text begins with EXTENDS_MODEL's bcm_extendsmodel, as does FORM_EXTENDS_MODEL_IMPORT's
     * bcm_extendsmodelimport.
     */
    public static final String EXTENDS_MODEL_LIST = "bcm_extendsmodel_list";
    /**
     * Begins with bcm_extmodel, not bcm_extendsmodel, so extendsmodel prefix tests miss it.
     */
    public static final String EXTENDS_MODEL_FIELD = "bcm_extmodelfield";
    /**
     * The second key on the bcm_extmodel stem, together with the field-setting and import-info
     * keys.
     */
    public static final String EXTENDS_MODEL_DIM = "bcm_extmodeldim";
    /**
     * Begins with bcm_extends_, with an underscore after extends, unlike the bcm_extendsmodel
     * keys.
     */
    public static final String EXTENDS_SYNSETTING = "bcm_extends_synsetting";

    /*
     * 模板动态报表推扩模型指定
     */
    public static final String KEY_EXTENDS_MODEL = "extends_model";
    /**
     * Begins with KEY_EXTENDS_MODEL's text extends_model, so a startsWith on that value matches
     * both.
     */
    public static final String KEY_EXTENDS_MODEL_ORIGIN = "extends_model_origin";
    /*
     * 底稿批注标记绑定推拓展模型上
     */
    public static final String KEY_BCM_EXTMODELREF = "bcm_extmodelref";

    /*推扩模型导入*/
    public static final String FORM_EXTENDS_MODEL_IMPORT = "bcm_extendsmodelimport";
    /**
     * Begins with bcm_extmodel_, like the field and dim keys on the bcm_extmodel stem.
     */
    public static final String FORM_EXTENDS_MODEL_IMPORT_INFO = "bcm_extmodel_import_info";

    /**推拓展存储表单及标识*/
    public static final String KEY_EXTENDDATA_ENTITY = "bcm_extenddata";
    /**
     * Its text begins with KEY_EXTENDDATA_ENTITY's bcm_extenddata, as does
     * KEY_EXTENDDATA_INV_ENTITY on the next line.
     */
    public static final String KEY_EXTENDDATA_BUS_ENTITY = "bcm_extenddata_bus";
    /**
     * Same text as BCM_EXTENDDATA_INV further down, so both names denote one key.
     */
    public static final String KEY_EXTENDDATA_INV_ENTITY = "bcm_extenddata_inv";
    /**
     * A short bare key ending in ext, like the numext and dateext keys on the next two lines.
     */
    public static final String KEY_EXTENDDATA_TEXTEXT = "textext";
    /**
     * The second of three keys ending in ext.
     */
    public static final String KEY_EXTENDDATA_NUMEXT = "numext";
    /**
     * The third key ending in ext. An endsWith on ext also matches unrelated values such as
     * bcm_dimension_ext.
     */
    public static final String KEY_EXTENDDATA_DATEEXT = "dateext";
    /**
     * Same text as FORM_BCM_EXTDIMMENB_TREE and KEY_DM_BCM_EXTDIMMENB_TREE, so three names denote
     * this one key.
     */
    public static final String KEY_EXTENDMEMBER_TREE = "bcm_structofextend";
    /**
     * Same text as KEY_DM_BCM_DIMENSION_EXT. It begins with FORM_DIMENSION's bcm_dimension.
     */
    public static final String FORM_BCM_DIMENSION_EXT = "bcm_dimension_ext";
    /**
     * Same text as KEY_EXTENDMEMBER_TREE two lines above.
     */
    public static final String FORM_BCM_EXTDIMMENB_TREE = "bcm_structofextend";
    /**
     * Its text begins with bcm_structofextend followed by _f7.
     */
    public static final String FORM_BCM_EXTDIMMENB_F7 = "bcm_structofextend_f7";
    /**
     * Begins with bcm_membof, which no other value here starts with.
     */
    public static final String FORM_BCM_MEMBOF_EXTEND = "bcm_membofextend";
    /**维度成员导入*/
    public static final String FORM_BCM_EXTMEMBER_IMP = "bcm_extmemberimp";
    /*推拓展存储层-枚举类型区分*/
    public static final String KEY_EXTDIM_CELL_ENUMTYPE = "extdim_cell_enumtype";


    /**
     * 关联方底稿(交互式报表-填制列头维度)
     */
    public static final String FORM_BCM_INVCHANGECASEENTITY = "bcm_invchangecaseentity";
    /**
     * Its text is a prefix of FORM_BCM_INVCHANGECASEENTITY and FORM_BCM_INVCHANGECASEENTRY.
     */
    public static final String FORM_BCM_INVCHANGECASE = "bcm_invchangecase";
    /**
     * bcm_invchangecase plus entry. It differs from FORM_BCM_INVCHANGEENTRY's bcm_invchangeentry
     * by the case part.
     */
    public static final String FORM_BCM_INVCHANGECASEENTRY = "bcm_invchangecaseentry";

    /**
     * 填制界面页签维度
     */
    public static final String FORM_BCM_INVCASEPAGEDIM = "bcm_invcasepagedim";

    /**
     * 交互式报表字段发布范围设置
     */
    public static final String FORM_BCM_EXTMODELFIELDSETTING = "bcm_extmodelfieldsetting";

    /**
     * 同源对象附件同步
     */
    public static final String FORM_BCM_SYCDIMENSION_MEMBER = "bcm_sycndimensionmember";

    /**业财数据映射*/
    public static final String FORM_BCM_BD_MAPPING = "bcm_bdmapping";

    /**数据检查-QUERY查询条件*/
    public static final String FORM_BCM_QUERY_MAINPAGE = "bcm_query_mainpage";

    /**业财-日志化处理*/
    public static final String FORM_BCM_MERGEOPERATIONLOG = "bcm_mergeoperationlog";

    /**成员改造后-个性化配置入口优化*/
    public static final String  FORM_BCM_DIM_SHOWCONFIG= "bcm_dim_showconfig";

    /**模型复制转移记录表*/
    public static final String FORM_BCM_MODELOLAP_RECORDPAGE = "bcm_modelolap_recordpage";

    /**新增底稿及调整模板参数*/
    public static final String  FROM_BCM_ORGANIZATIONRECORD = "bcm_organizationrecord";
    /**
     * Begins with bcm_deleteinfo, a stem no other value here shares.
     */
    public static final String  FROM_BCM_DELETEINFO = "bcm_deleteinfo_popup";

    /**平台-录入穿透弹框内显示采集信息*/
    public static final String BCM_DATACOLLECT_RECORD= "bcm_collectrecord";

    /**填报自动化*/
    //1、填报任务模板
    public static final String FORM_TASKTEMPLATE = "bcm_tasktemplate";
    //1.1 选择填报组织及任务截止时间
    public static final String FORM_TASKTEMPLATE_ACT = FORM_TASKTEMPLATE + ".entryentity_act";
    //1.2 选择分配维度、指定填报任务单位
    public static final String FORM_TASKTEMPLATE_DISDIM = FORM_TASKTEMPLATE + ".entryentity_disdim";
    //2、选择场景
    public static final String FORM_TASKTEMPLATE_SCENE = FORM_TASKTEMPLATE + ".scene";
    //3、筛选条件维度（非页维度）
    public static final String FORM_TASKTEMPLATE_FILTERDIM = FORM_TASKTEMPLATE + ".filterdim";
    //4、预览页
    public static final String FORM_TASKTEMPLATECONFIG = "bcm_tasktemplateconfig";
    //填报任务模板列表
    public static final String FORM_TASKTEMPLATELIST = "bcm_tasktemplatelist";
    //模板分组F7展示模板
    public static final String FORM_TASKTEMPLATE_ACTTPLF7 = "bcm_tasktpl_acttplf7";
    //模板关联活动界面
    public static final String FORM_TASKTPLACTIVITY = "bcm_tasktplactivity";
    //活动关联模板
    public static final String FORM_TASKTPLACTIVITY_TPL = FORM_TASKTPLACTIVITY + ".entryentity_template";
    //填报消息预览
    public static final String FORM_TASKTPLACTIVITY_MSG = FORM_TASKTPLACTIVITY + ".entryentity_msg";
    //填报任务记录
    public static final String FORM_TASKRECORD = "bcm_taskrecord";
    //任务记录过滤维度分录
    public static final String FORM_TASKRECORD_FILTERMEM = FORM_TASKRECORD + ".filtermemberentry";
    //任务记录模板信息
    public static final String FORM_TASKRECORD_ACTTPL = FORM_TASKRECORD + ".acttemplateentry";
    //1、创建任务记录
    public static final String FORM_TASKRECORD_CREATE = "bcm_createtaskrecord_new";
    //1.1 填报组织分配界面
    public static final String FORM_TASKCREATE_DIS = "bcm_taskcreate_dis";
    /**
     * Begins with bcm_taskcreate_, shared with FORM_TASKCREATE_DIS just above. The other
     * task-template keys start bcm_tasktemplate.
     */
    public static final String FORM_TASKCREATE_TPLDISTRIB = "bcm_taskcreate_tpldistrib";

    /********写底稿:添加模板批注关系*********/
    public static final String FORM_TASKRECORD_TPLENTITY="bcm_taskrecord_tplentity";


    /**我的任务*/
    public static final String FORM_USERTASK = "bcm_usertask";
    /**我的任务列表*/
    public static final String FORM_USERTASKLIST = "bcm_usertasklist";
    /**我的任务*/
    public static final String FORM_USERTASKINFO = "bcm_usertaskinfo";
    /**我的任务任务信息列表*/
    public static final String FORM_USERTASKINFOLIST = "bcm_usertaskinfolist";
    /**我的任务树形列表*/
    public static final String FORM_USERTASKTREE = "bcm_usertasktree";


    /*
     * 1：进度看板，活动下模板列表F7
     */
    public static final String FORM_CARD_TASKCONTEXTF7 = "bcm_card_taskcontextf7";


    /*** 维度模型 */
    public static final String FORM_DM_MODEL = "fidm_model";
    /*** 维度模型向导 */
    public static final String FORM_DM_MODELGUIDE = "fidm_modelguide";

    /*** EPM维度模型  */
    public static final String FORM_DMEPMMODEL = "epm_model";
    /*** 分析平台EPM维度模型 */
    public static final String FORM_DMBCMMODEL = "bcm_model";

    /*** 维度定义 */
    public static final String FORM_DMMULTIVALUE = "fidm_dataset_multivalue";
    /*** 维度定义-new多维结构*/
    public static final String FORM_DMMULTIVALUENEW = "fidm_dataset_multivalue_n";
    /*** 指引式维度定义*/
    public static final String FORM_DATASET_GUIDE = "fidm_dataset_dim_guide";

    /**
     * Its text is a prefix of the multivalue, guide, single and variable keys around it, all of
     * which start fidm_dataset.
     */
    public static final String FORM_DATASET = "fidm_dataset";

    /*** 维度定义 */
    public static final String FORM_DATASET_SINGLE = "fidm_dataset_single";
    /*** 维度定义 */
    public static final String FORM_DATASET_SINGLE_NEW = "fidm_dataset_single_edit";

    /**
     * Same text as FORM_NGMODEL, so both names denote one key.
     */
    public static final String FORM_DM_ISNGMODEL ="bcm_isngmodel";

    /**
     * Begins with fidm_dataset, so a startsWith on FORM_DATASET's value matches it.
     */
    public static final String FROM_DM_DATASET_VAR ="fidm_dataset_variable";

    /**数据集id*/
    public static final String KEY_DATASET_ID = "dataset_id";

    /**
     * Same text as FORM_MODULE_ENTITY, and a prefix of FIDM_MODULEREPOSITORYLIST's
     * fidm_modulerepositorylist.
     */
    public static final String FIDM_MODULEREPOSITORY="fidm_modulerepository";

    /***解引用标识*/
    public static final String FORM_DM_DISC_VARIABLE="fidm_disc_variable";

    /***列表解引用标识*/
    public static final String FORM_DM_DISC_VARIABLE_LIST="fidm_disc_variable_list";

    /** 主动上传*/
    public static final String FORM_DM_REPORT_UPLOAD="fidm_report_upload";
    /** 报告单据*/
    public static final String DM_REPORT = "fidm_report";
    /** 报告维度*/
    public static final String DM_REPORT_DIMS = "fidm_report_dim";


    /**guide配置-fidm*/
    public static final String BASEDATA_FIDM_TEMPLATECATALOG = "fidm_tmplcatalog";
    /**
     * Begins with fidm_template, not fidm_tmpl like the catalog key above.
     */
    public static final String BASEDATA_FIDM_TEMPLATE = "fidm_template";
    /**
     * Differs from FORM_BCM_CONFIGSETTING only in its fidm_ prefix.
     */
    public static final String FORM_FIDM_CONFIGSETTING = "fidm_configsetting";
    /**
     * Begins with fidm_data, which is also the start of the dataset keys.
     */
    public static final String FORM_FIDM_DATA_COPY = "fidm_data_copy";


    /**
     * WPS开发入口
     */
    public static final String FORM_WPSFILE_HISTORY = "fidm_wpsfile_history";
    /**
     * wps设计器
     */
    public static final String FORM_FIDM_WPSDESIGN = "fidm_wpsdesign";

    /**
     * wps预览
     */
    public static final String FORM_FIDM_WPSPREVIEW = "fidm_wpspreview";

    /**
     * weboffice学校设计器
     */
    public static final String FORM_FIDM_WEBOFFICEDESIGN = "fidm_webofficedesign";

    /**
     * doc预览
     */
    public static final String FORM_FIDM_DOCPREVIEW = "fidm_docpreview";

    /**
     * 报告预览
     */
    public static final String FORM_FIDM_REPORT_PREVIEW = "fidm_report_preview";

    /**
     * wps插件化设计器
     */
    public static final String FORM_FIDM_WPSPLUGINDESIGN = "fidm_wpsplugindesign";

    /**
     * wps插件化设计器中间页
     */
    public static final String FORM_FIDM_WPSPLUGINMIDDLE = "fidm_wpsplugin_middle";

    /**
     * wps插件化设计器中间页
     */
    public static final String FORM_FIDM_WPSPLUGINREPORTEDIT = "fidm_wpspluginreport_edit";

    /**
     * wps插件化发布分类
     */
    public static final String FORM_FIDM_FIDMCATWPSPLUGINREPORT = "fidm_cat_wpspluginreport";


    /**本地维度Key*/
    public static final String KEY_DM_BCM_DIMENSION = "bcm_dimension";//自定义维度
    /**
     * Same text as FORM_BCM_DIMENSION_EXT, so the two names denote one key.
     */
    public static final String KEY_DM_BCM_DIMENSION_EXT = "bcm_dimension_ext";//推拓展成员数据归集
    /**
     * Same text as FORM_BCM_EXTMEMBER_IMP.
     */
    public static final String KEY_DM_BCM_EXTMEMBER_IMP = "bcm_extmemberimp";//推拓展成员数据归集
    /**
     * Same text as KEY_EXTENDMEMBER_TREE and FORM_BCM_EXTDIMMENB_TREE.
     */
    public static final String KEY_DM_BCM_EXTDIMMENB_TREE = "bcm_structofextend";//推拓展成员数据归集
    /**
     * Same text as KEY_ORGMEMBER_ENTITY, so both names denote one key.
     */
    public static final String KEY_DM_BCM_ORGMEMBER_ENTITY = "bcm_entitymembertree"; //组织维度
    /**
     * Same text as KEY_ACCOUNTMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_ACCOUNTMEMBER_ENTITY = "bcm_accountmembertree";//科目
    /**
     * Same text as KEY_SCENARIOMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_SCENARIOMEMBER_ENTITY = "bcm_scenemembertree";//情景
    /**预算模块年度维度动态真实表名t_bcm_yearmembtree，维度模型表t_fidm_yearmembertree*/
    public static final String KEY_DM_BCM_FYMEMBER_ENTITY = "bcm_fymembertree";//年度
    /**
     * Same text as KEY_PERIODMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_PERIODMEMBER_ENTITY = "bcm_periodmembertree";//期间
    /**
     * Same text as KEY_PROCESSMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_PROCESSMEMBER_ENTITY = "bcm_processmembertree";//过程
    /**
     * 币种-维度模型表及真实相同
     */
    public static final String KEY_DM_BCM_CURRENCYMEMBER_ENTITY = "bcm_currencymembertree";//币种
    /**
     * Same text as KEY_AUDITTRIALMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_AUDITTRIALMEMBER_ENTITY = "bcm_audittrialmembertree";//审计
    /**
     * Same text as KEY_CHANGETYPEMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_CHANGETYPEMEMBER_ENTITY = "bcm_changetypemembertree";//变动
    /**
     * Same text as KEY_MYCOMPANYMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_MYCOMPANYMEMBER_ENTITY = "bcm_mycompanymembertree";//我司
    /**
     * Same text as KEY_INTERCOMPANYMEMBER_ENTITY, which follows the ic rather than the
     * member-plus-tree naming.
     */
    public static final String KEY_DM_BCM_INTERCOMPANYMEMBER_ENTITY = "bcm_icmembertree";//对方
    /**
     * Same text as KEY_RULEMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_RULEMEMBER_ENTITY = "bcm_rulemembertree";//内部规则
    /**
     * Same text as KEY_DATASORTMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_DATASORTMEMBER_ENTITY = "bcm_datasortmembertree";//数据类型
    /**
     * Same text as KEY_USERDEFINEDMEMBER_ENTITY.
     */
    public static final String KEY_DM_BCM_USERDEFINEDMEMBER_ENTITY = "bcm_userdefinedmembertree";//自定义


    /**
     * Ends with cslscheme like FROM_BCM_CSLSCHEME's bcm_cslscheme, but with the fidm_ prefix.
     */
    public static final String KEY_FIDM_CSLSCHEME="fidm_cslscheme";

    /**EPM集成平台维度模型key**/
    public static final String KEY_EPM_ORGMEMBER_ENTITY = "epm_entitymembertree"; //组织维度
    /**
     * Each KEY_EPM_ value in this block equals the KEY_DM_EPM_ value of the same dimension in the
     * next block. For example, this one equals KEY_DM_EPM_ACCOUNTMEMBER_ENTITY.
     */
    public static final String KEY_EPM_ACCOUNTMEMBER_ENTITY = "epm_accountmembertree";//科目
    /**
     * Same text as KEY_DM_EPM_SCENARIOMEMBER_ENTITY.
     */
    public static final String KEY_EPM_SCENARIOMEMBER_ENTITY = "epm_scenemembertree";//情景
    /**
     * The value reads yearmembertree, while the bcm_ counterpart above is bcm_fymembertree.
     * Swapping only the prefix does not map one to the other.
     */
    public static final String KEY_EPM_FYMEMBER_ENTITY = "epm_yearmembertree";//年度
    /**
     * Same text as KEY_DM_EPM_PROCESSMEMBER_ENTITY.
     */
    public static final String KEY_EPM_PROCESSMEMBER_ENTITY = "epm_processmembertree";//过程
    /**
     * Same text as KEY_DM_EPM_PERIODMEMBER_ENTITY.
     */
    public static final String KEY_EPM_PERIODMEMBER_ENTITY = "epm_periodmembertree";//期间
    /**
     * Differs from the period key on the line above by the b after epm_.
     */
    public static final String KEY_EPM_BPERIODMEMBER_ENTITY = "epm_bperiodmembertree";//基期
    /**
     * Same text as KEY_DM_EPM_VERSIONMEMBER_ENTITY. Unlike the bcm_ version tree, it has no eb_
     * inside.
     */
    public static final String KEY_EPM_VERSIONMEMBER_ENTITY = "epm_versionmembertree";//版本
    /**
     * Same text as KEY_DM_EPM_CURRENCYMEMBER_ENTITY.
     */
    public static final String KEY_EPM_CURRENCYMEMBER_ENTITY = "epm_currencymembertree";//币种
    /**
     * Same text as KEY_DM_EPM_AUDITTRIALMEMBER_ENTITY.
     */
    public static final String KEY_EPM_AUDITTRIALMEMBER_ENTITY = "epm_audittrialmembertree";//审计
    /**
     * Same text as KEY_DM_EPM_CHANGETYPEMEMBER_ENTITY.
     */
    public static final String KEY_EPM_CHANGETYPEMEMBER_ENTITY = "epm_changetypemembertree";//变动
    /**
     * Uses icmembertree like its bcm_ counterpart, so it too breaks the member-plus-tree pattern.
     */
    public static final String KEY_EPM_INTERCOMPANYMEMBER_ENTITY = "epm_icmembertree";//对方
    /**
     * Uses datatype, while the bcm_ counterpart uses datasort, so the two blocks do not differ
     * only by prefix.
     */
    public static final String KEY_EPM_DATATYPEMEMBER_ENTITY = "epm_datatypemembertree";//数据类型
    /**
     * Same text as KEY_DM_EPM_METRICMEMBER_ENTITY. It differs from KEY_METRICMEMBER_ENTITY's
     * eb_metricmembertree by prefix only.
     */
    public static final String KEY_EPM_METRICMEMBER_ENTITY = "epm_metricmembertree";//指标
    /**
     * Same text as KEY_DM_EPM_USERDEFINEDMEMBER_ENTITY.
     */
    public static final String KEY_EPM_USERDEFINEDMEMBER_ENTITY = "epm_userdefinedmembertree";//自定义

    /**皮组工作台维度数据模型key**/
    public static final String KEY_DM_EPM_ORGMEMBER_ENTITY = "epm_entitymembertree"; //组织维度
    /**
     * Duplicates KEY_EPM_ACCOUNTMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_ACCOUNTMEMBER_ENTITY = "epm_accountmembertree";//科目
    /**
     * Duplicates KEY_EPM_SCENARIOMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_SCENARIOMEMBER_ENTITY = "epm_scenemembertree";//情景
    /**
     * Duplicates KEY_EPM_FYMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_FYMEMBER_ENTITY = "epm_yearmembertree";//年度
    /**
     * Duplicates KEY_EPM_PROCESSMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_PROCESSMEMBER_ENTITY = "epm_processmembertree";//过程
    /**
     * Duplicates KEY_EPM_PERIODMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_PERIODMEMBER_ENTITY = "epm_periodmembertree";//期间
    /**
     * Duplicates KEY_EPM_BPERIODMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_BPERIODMEMBER_ENTITY = "epm_bperiodmembertree";//基期
    /**
     * Duplicates KEY_EPM_VERSIONMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_VERSIONMEMBER_ENTITY = "epm_versionmembertree";//版本
    /**
     * Duplicates KEY_EPM_CURRENCYMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_CURRENCYMEMBER_ENTITY = "epm_currencymembertree";//币种
    /**
     * Duplicates KEY_EPM_AUDITTRIALMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_AUDITTRIALMEMBER_ENTITY = "epm_audittrialmembertree";//审计
    /**
     * Duplicates KEY_EPM_CHANGETYPEMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_CHANGETYPEMEMBER_ENTITY = "epm_changetypemembertree";//变动
    /**
     * Duplicates KEY_EPM_INTERCOMPANYMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_INTERCOMPANYMEMBER_ENTITY = "epm_icmembertree";//对方
    /**
     * Duplicates KEY_EPM_DATATYPEMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_DATATYPEMEMBER_ENTITY = "epm_datatypemembertree";//数据类型
    /**
     * Duplicates KEY_EPM_METRICMEMBER_ENTITY.
     */
    public static final String KEY_DM_EPM_METRICMEMBER_ENTITY = "epm_metricmembertree";//指标
    /**
     * Duplicates KEY_EPM_USERDEFINEDMEMBER_ENTITY. Editing one block without the other makes the
     * paired names disagree.
     */
    public static final String KEY_DM_EPM_USERDEFINEDMEMBER_ENTITY = "epm_userdefinedmembertree";//自定义

    /**
     * 我的看点
     */
    public static final String FORM_FIDM_MYREPORTLIST = "fidm_myreportlist";
    /**
     * 经过修改日志界面
     */
    public static final String FORM_FIDM_FIELDCHANGELOG = "fidm_fieldchangelog";
    /**
     * 流程委托界面
     */
    public static final String FORM_FIDM_FLOWCOMMITPAGE = "fidm_flowcommitpage";
    /**
     * 经过修改日志列表界面
     */
    public static final String FORM_FIDM_FIELDCHANGELOG_LIST = "fidm_fieldchangelog_list";

    /**
     * 底稿填制(章节)
     */
    public static final String FORM_CHAPTER_ENTITY = "fidm_chapter";
    /**
     * 底稿填制-视图
     */
    public static final String FORM_CHAPTER_VIEW = "fidm_chapter_view";

    /**
     * 底稿填制-过滤
     */
    public static final String FORM_DSFILTER_ENTITY = "fidm_dsfilter";
    /**
     * 底稿填制-过滤-表体
     */
    public static final String FORM_DSFILTER_ENTRY = "fidm_dsfilter_entry";

    /**
     * 底稿填制-变量
     */
    public static final String FORM_DSVARIABLE = "fidm_dsvariable";

    /**
     * 底稿（axistabpage）
     */
    public static final String FORM_SECTIONDIM = "fidm_sectiondim";

    /**
     * 底稿模板设置
     */
    public static final String FORM_TEMPLATEDIM = "fidm_templatedim";

    /**
     * 加锁解锁
     */
    public static final String BOS_DATALOCK = "bos_datalock";



    /** 模型库 */
    public static final String FORM_MODULE_ENTITY = "fidm_modulerepository";

    /** 维表model */
    public static final String FORM_MODULE_CATALOG_ENTITY = "fidm_modulecatalog";


    /*****用于元数据唯一性验证*****/
    /** 中间库-集成提数视图 */
    public static final String FORM_FIDM_ISDIMMAPVIEW = "fidm_isdimmapview";
    /** 集成方案维护 */
    public static final String FORM_FIDM_ISSCHEME = "fidm_isscheme";
    /** 方案任务分类维护 */
    public static final String FORM_FIDM_SCHEMECATALOG = "fidm_schemecatalog";


    /** 云平台注册信息 */
    public static final String FORM_BCM_COMPONENT_INFO="bcm_component_info";

    /**环境内数据分类维护表体*/
    public static final String FORM_FIDM_BCM_PERMISSIONCLASSENTITY = "fidm_bcm_perm_entity";
    /**环境内数据分类维护表头*/
    public static final String FORM_FIDM_PERMISSIONCLASSENTITY = "fidm_perm_entity";
    /**环境内数据分类授权归属 树结构单据*/
    public static final String FORM_FIDM_BCM_PERMISSIONCLASS= "fidm_bcm_permclass";
    /**环境内数据分类授权归属 指定权限单据*/
    public static final String FORM_FIDM_PERMISSIONCLASS= "fidm_permclass";
    /**基准看板权限授权*/
    public static final String FROM_BCM_AUTH_INFO = "fidm_bcm_auth_info";
    /**维度权限授权*/
    public static final String FROM_FIDM_AUTH_INFO = "fidm_auth_info";

    /**
     * Begins with fidm_usergroup, with an underscore before user, unlike the bos_usergroup keys.
     */
    public static final String FIDM_UESERGROUP_USER = "fidm_usergroup_user";

    /*智能分析*/
    /**
     * 我的分析
     */
    public static final String FORM_MYANALYSIS_ENTITY = "far_myanalysis";
    /**
     * 分析目录
     */
    public static final String FORM_MYANALYSISCATALOG_ENTITY = "far_myanalysiscatalog";
    /**
     * 分析预览
     */
    public static final String FAR_ANALYSIS_PREVIEW = "far_analysis_preview";
    /**
     *主题分析
     */
    public static final String FORM_THEMEANALYSIS_ENTITY = "far_themeanalysis";
    /**
     *主题分析看板
     */
    public static final String FORM_THEMEANALYSISBOARD_ENTITY = "far_themeanalysisboard";
    /**
     * 分析设计
     */
    public static final String FORM_FAR_ANALYSISDESIGN="far_analysisdesign";
    /**
     * 浙江地方控制组织配置控制科目表
     */
    public static final String FORM_RPTFILTERDIMSETTING="bcm_rptfilterdimsetting";

    /**
     * 审核简单报表录入
     */
    public static final String FROM_BCM_ISRPASCHEMERULE="bcm_isrpaschemerule";

    /**
     * 审核任务
     */
    public static final String FROM_BCM_RPASCHEMETASK="bcm_rpaschemetask";
    /**
     * 审核任务
     */
    public static final String FROM_BCM_RPASCHEMETASKLIST="bcm_rpaschemetasklist";
    /**
     * 平台初始化看板
     */
    public static final String BCM_GUIDEINITIALIZE = "bcm_guideinitialize";
    /**
     * 平台引导页
     */
    public static final String BCM_GUIDE = "bcm_guide";


    /**
     * 分析过程1.分析基本信息设置
     */
    public static final String FAR_ANALYSIS_BASEINFO = "far_analysis_baseinfo";

    /**
     * 报表分析影响力属性及报表分析环境的bak表名
     */
    public static final String FAR_MODULE_REPORTITY_BAK = "far_module_reportity_bak";

    /**
     * 控制组织配置
     */
    public static final String FROM_BCM_CTRLORGSETTING = "bcm_ctrlorgsetting";

    /**
     * 推扩模型公式
     */
    public static final String FORM_BCM_EXTENDSFORMULA = "bcm_extendsformula";


    /**
     * 分析填制发布日志
     */
    public static final String FORM_FAR_ANALYSISPUBLISH_LOG = "far_analysispublish_log";

    /**
     * 分析填制发布日志
     */
    public static final String FORM_FAR_ANALYSISLOG_LIST = "far_analysislog_list";

    /**
     * 模板成员指定
     */
    public static final String FORM_BCM_TEMPLATEMEMBER = "bcm_templatemember";

    /**
     * 方案过滤逻辑表
     */
    public static final String FORM_BCM_TRANSACTIONLOG = "bcm_transaction_log";


    /**
     * 新版本数据集成-可视化数据集成配置方案
     */

    public static final String FORM_DI_SCHEMEEDIT ="di_schemeedit";

    /**
     * Begins with di_import, shared with FORM_DI_IMPORTMODE's di_importmode, which is a prefix of
     * this value.
     */
    public static final String FORM_DI_IMPORTMODELIST = "di_importmodelist";

    /**
     * 新版本数据集成-查看执行明细
     */

    public static final String FORM_DI_EXECUTDETAIL = "di_executdetailreport";

    /**
     * Begins with di_execut, shared with FORM_DI_EXECUTDETAIL. The texts part ways after that
     * stem.
     */
    public static final String FORM_DI_EXECUTEFILTER = "di_executefilter";
    /**
     * 新版本数据集成-配置标记
     */
    public static final String FORM_DI_TABLELABEL = "di_tablelabel";

    /**
     * 新版本数据集成-设置维度映射弹窗
     */
    public static final String FORM_DI_SETDIMMAPPING = "di_setdimmapping";
    /**
     * 新版本数据集成-多维f7列表成员返回
     */
    public static final String FORM_DI_MULTISELECT_F7 = "di_multiselect_f7";
    /**
     * 新版本数据集成- 推导规则配置
     */
    public static final String FORM_DI_DERIVERULE = "di_deriverule";

    /**
     * 新版本数据集成- 方案目录维护
     */
    public static final String FORM_DI_SCHEMECATALOG_EDIT = "di_schemecatalog_edit";
    /**
     * 新版本数据集成- 推导规则导入
     */
    public static final String FORM_DI_DERIVERULEIMPORTSTART ="di_deriveruleimportstart";
    /**
     * 新版本数据集成-执行日志
     */
    public static final String FORM_DI_SCHEMECOLLECTLOG = "di_isschemecollectlog";
    /**
     * 新版本数据集成-执行批次状态
     */
    public static final String FORM_DI_BATCHSTATUS = "di_batchstatus";

    /**
     * A bare lower-case key with no module prefix.
     */
    public static final String LOG_SOURCE = "logsource";
    /**
     * 新版本数据集成-日志维护
     */
    public static final String FORM_DI_SCHEMELOGLIST = "di_isschemeloglist";
    /**
     * 新版本数据集成-图表明细
     */
    public static final String FORM_DI_MAPPINGDETAIL = "di_mappingdetail";

    /**
     * Begins with di_member, a stem shared with no other di_ key.
     */
    public static final String FORM_DI_MEMBERMAPPING = "di_membermapping";
    /**
     * 新版本数据集成-来源明细
     */
    public static final String FORM_DI_MAPPINGTRACE = "di_mappingtrace";
    /**
     * 新版本数据集成-表路由
     */
    public static final String FORM_DI_TABLEROUTE = "di_tableroute";


    /**
     * 交互模型数据dump,导入导出
     */
    public static final String FORM_BCM_EXT_DATADUMP = "bcm_extdatadump";
    /**
     * 交互模型DUMP提示,进度条展示
     */
    public static final String FORM_BCM_EXTDATA_DUMP_TIP = "bcm_extdata_dump_tip";

    /**
     * 共享分析方案集
     */
    public static final String INV_SHARE_CASE_LIST = "bcm_invsharecaselist";


    /**
     * 共享分析方案集
     */
    public static final String INV_SHARE_CASE = "bcm_invsharecase";

    /**
     * 智能分析助手
     */
    public static final String FROM_BCM_ANAYSISHELPER="bcm_analysishelper";

    /**
     * 智能分析助手列表
     */
    public static final String FROM_BCM_ANAYSISHELPER_LIST="bcm_anaysishelper_list";

    /**
     * 智能分析助手列表目录
     */
    public static final String FROM_BCM_ANAYSISHELPER_CATALOG="bcm_anaysiscatalog";

    /**
     * 关联方抵消表单据填制（来源）
     */
    public static final String FROM_BCM_INVLIMSHEETCOPYFROM = "bcm_invlimsheetcopyfrom";

    /**
     * 自定义报表/套打报表的科目表,发布设置
     */
    public static final String BCM_CONFIGSETTING_MYTEM = "bcm_configsetting_mytem";

    /**
     * 推拓展专用表单用于业务点分析动态设计扩展模型
     */
    public static final String FORM_BCM_EXTAREA_RANKSETTING= "bcm_extarea_newrs";
    /**
     * Begins with bcm_extarea_, the stem of the ranking, detail, top and other-total keys around
     * it.
     */
    public static final String FORM_BCM_EXTAREA_CALSETTING="bcm_extarea_calsetting";
    /**
     * Begins with bcm_extdata, so a startsWith on bcm_extdata also matches the extdata dump keys.
     */
    public static final String FORM_BCM_EXTDATAMODEL_SELECT="bcm_extdatamodel_select";
    /**
     * Begins with bcm_extarea_cal, shared with the calc-setting key two lines above.
     */
    public static final String FORM_BCM_EXTAREA_CALDETAILS="bcm_extarea_caldetails";
    /**
     * The fourth key on the bcm_extarea_ stem.
     */
    public static final String FORM_BCM_EXTAREA_TOPSETTING="bcm_extarea_topsetting";
    /**
     * The fifth key on the bcm_extarea_ stem. Each of the five is told apart only by the part
     * after that stem.
     */
    public static final String FORM_BCM_EXTAREA_OTHERTOTAL="bcm_extarea_othertotal";

    /**
     * Begins with bcm_link, not bcm_linkage, so linkage prefix tests miss it.
     */
    public static final String BCM_LINK_ADJUST_MAPPING = "bcm_linkadjust_mapping";

    /**
     * Begins with bcm_member, the same broad stem as the member-list and member-perm keys.
     */
    public static final String BCM_MEMBER_ORDER= "bcm_memberorder";

    /**
     * Begins with bcm_dimchange, which no other value here starts with.
     */
    public static final String BCM_DIM_CHANGE_SCHEDULE = "bcm_dimchangeschedule";
    /**
     * 临时表升级：手动入库的界面
     */
    public static final String BCM_TABLEADJUSTMENT = "bcm_tableadjustment";
    /**
     * Its text begins with BCM_TABLEADJUSTMENT's bcm_tableadjustment followed by _exten.
     */
    public static final String BCM_TABLEADJUSTMENT_EXTEN = "bcm_tableadjustment_exten";

    /**
     * A bos_ key. The space before the semicolon has no effect on its value.
     */
    public static final String BOS_LIST = "bos_list" ;
    /**
     * Its text begins with KEY_ORGMEMBER's bcm_entitymember followed by _list.
     */
    public static final String BCM_ENTITY_MEMBER_LIST = "bcm_entitymember_list" ;
    /**
     * Its text begins with FORM_ACCOUNTMEMBER's bcm_accountmember followed by _list.
     */
    public static final String BCM_ACCOUNT_MEMBER_LIST = "bcm_accountmember_list" ;
    /**
     * Begins with bcm_udefined, so a startsWith on KEY_USERDEFINEDMEMBER's bcm_userdefinedmember
     * does not match it.
     */
    public static final String BCM_UDEFINED_MEMBER_LIST ="bcm_udefinedmember_list" ;

    /**
     * Begins with bcm_model, so a prefix test on FORM_MODEL_ENTITY's text also matches this key.
     */
    public static final String BCM_MODEL_REMOVAL_LIST ="bcm_modelremoval_list" ;



    /**
     * 分析模块和报表卡片
     */
    public static final String FAR_MODULEANDCARD = "far_moduleandcard";
    /**
     * 发布分析卡片内容表
     */
    public static final String FAR_PUBLISHCARDCONTENT = "far_publishcardcontent";
    /**
     * 首页卡片消息配置表
     */
    public static final String BOS_MAINPAGECARDCONFIG = "bos_mainpagecardconfig";

    /**
     * A far_ key on the far_analysis stem, shared with the preview-result and other analysis keys.
     */
    public static final String FAR_ANALYSISUPPLOADIMAGE = "far_analysisupploadimage";

    /**
     * Begins with far_analysisprev, as does FAR_ANALYSIS_PREVIEW's far_analysis_preview only up to
     * far_analysis.
     */
    public static final String FAR_ANALYSISPREVIEWRESULT = "far_analysispreviewresult";

    /**
     * Begins with far_preview, which no other far_ value starts with.
     */
    public static final String FAR_PREVIEW_CONFIG = "far_preview_config";
    /**
     * 报表分析影响力
     */
    public static final String FIDM_MODULEREPOSITORYLIST="fidm_modulerepositorylist";
    /**
     * 我的分析列表
     */
    public static final String FAR_MYANALYSISLIST = "far_myanalysislist";
    /**
     * 基准-分析旧平台看板打开我们影响力控制卡片
     */
    public static final String FAR_CARDAPPHOME_BCM = "far_cardapphome_bcm";
    /**
     * 影响力分析旧平台打开我们影响力进入审核直接关闭页面
     */
    public static final String FAR_MODULE_PREVIEW = "far_module_preview";

    /**
     * 报告设计
     */
    public static final String FIDM_REPORTDESIGN = "fidm_reportdesign";
    /**
     * 推扩字段
     */
    public static final String BCM_EXTENDDATA_INV = "bcm_extenddata_inv";
    /**
     * 默认查询维度设置
     */
    public static final String FAR_DEFAULT_DIM_VALUE = "far_default_dim_value";
    /**
     * Begins with far_default_dim_, shared with FAR_DEFAULT_DIM_VALUE.
     */
    public static final String FAR_DEFAULT_DIM_EDIT = "far_default_dim_edit";

    /**
     * Begins with far_analysis_, shared with FAR_ANALYSIS_PREVIEW and FAR_ANALYSIS_BASEINFO.
     */
    public static final String FAR_ANALYSIS_LIST = "far_analysis_list";

    /**
     * Begins with bcm_version, not bcm_versioned, so it does not match FORM_VERSIONEDCONFIRM's
     * stem.
     */
    public static final String BCM_VERSIONDATACOMPARE = "bcm_versiondatacompare";
    /**
     * Its text begins with BCM_REPORTVERSION's bcm_reportversion, declared on the next line,
     * followed by view.
     */
    public static final String BCM_REPORTVERSIONVIEW = "bcm_reportversionview";
    /**
     * Prefix of BCM_REPORTVERSIONVIEW's value, so a startsWith on this text matches both.
     */
    public static final String BCM_REPORTVERSION = "bcm_reportversion";




    /**
     * 场景参数设置单据,场景的多周期,阵地图,单据图分析里的单据主键
     */
    public static final String BCM_CONFIGSETTING_CM047 = "bcm_configsetting_cm047";

    /**
     * 新建报表填报数据中心下,导入数据按钮触发界面
     */
    public static final String BCM_TDP_DATACENTER="bcm_tdp_datacenter";

    /**
     * 模板场景功能单据(编辑,查看)
     */
    public static final String BCM_TMPLSCENARIO="bcm_tmplscenario";


    /**
     * 测试,检查olap列表清空情况
     */
    public static final String BCM_OLAPCLEAR_CHECK = "bcm_olapclear_check";


    /**
     * FormConstant类为常量类，无法继承和实例化。
     */
    private FormConstant() {
        // The private constructor keeps outside code from calling it, and the throw also stops
        // instantiation from inside the class or through reflection. ResManager.loadKDString is
        // passed the default text, the key FormConstant_0, the project name fi-bcm-common and an
        // empty argument array, and the resulting message is carried by the IllegalStateException.
        throw new IllegalStateException(ResManager.loadKDString("FormConstant类为常量类，无法继承和实例化。","FormConstant_0", "fi-bcm-common", new Object[0]));
    }


}

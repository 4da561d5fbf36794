/*
 * Builds the localized messages and ErrorCode objects that dimension batch import uses to report
 * validation and processing problems. Each method makes one ResManager.loadKDString lookup of a
 * fixed resource key under the CUR_APP project, or two lookups in a few cases. Some methods then
 * insert caller values, either through String.format placeholders or by plain string
 * concatenation. The ErrorCode methods wrap the looked-up text together with a code string, and
 * that code string is not always the same as the text key. The only field is a constant, so there
 * is no shared mutable state and the methods can be called in any order.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 维度导入相关message helper
 */
public class ImportMsgUtils {
    
    /**
     * Resource project name passed as the third argument of every loadKDString call in this class,
     * so all texts resolve from the same project; changing it redirects every lookup at once.
     */
    public static final String CUR_APP="fi-bcm-formplugin";

    /**
     * 系统异常
     */
    public static final ErrorCode getSysErrCode() {
        // Builds a new ErrorCode on each call with the fixed code 99999 and the text under key
        // ImportMsgUtils_0. The text is looked up per call rather than stored in a static field.
        return new ErrorCode("99999", ResManager.loadKDString("系统异常", "ImportMsgUtils_0", CUR_APP));
    }
    
    /**
     * Private constructor: every other member is static, so the class is used without instances
     * and cannot be instantiated from outside.
     */
    private ImportMsgUtils(){
        
    }
    
    /**
     * 当前维度暂时不支持共享成员
     *
     * @return 意思表达
     */
    public static String curDimensionNotSupportShareMem(){
        // The plain message methods share this shape: one lookup of a fixed key, no arguments, and
        // a String returned. Keys follow the ImportMsgUtils_N pattern but are not numbered in
        // member order, so a new message needs a key not already used anywhere in the class.
        return ResManager.loadKDString("当前维度暂时不支持共享成员。", "ImportMsgUtils_1", CUR_APP);
    }
    
    /**
     * 根节点不支持覆盖导入
     *
     * @return 意思表达
     */
    public static String rootNodeNotSupportOverrideImport(){
        return ResManager.loadKDString("根节点不支持覆盖导入！", "ImportMsgUtils_2", CUR_APP);
    }
    
    /**
     * 组织仅支持新增、覆盖导入
     *
     * @return 意思表达
     */
    public static String orgOnlySupportNewAndOverride(){
        return ResManager.loadKDString("组织仅支持新增、覆盖导入！", "ImportMsgUtils_3", CUR_APP);
    }

    /**
     * 维度不存在
     */
    public static ErrorCode dimensionNotExists() {
        // Unlike getSysErrCode, the ErrorCode code here equals the resource key ImportMsgUtils_4,
        // so the code and the text share one identifier.
        return new ErrorCode("ImportMsgUtils_4", ResManager.loadKDString("维度不存在！", "ImportMsgUtils_4", CUR_APP));
    }

    /**
     * 共享成员对应的源成员不存在或存储类型为不可共享类型。
     */
    public static String sourceMemberNotExistOrNonShareType(){
        return ResManager.loadKDString("共享成员对应的源成员不存在或存储类型为不可共享类型。", "ImportMsgUtils_5", CUR_APP);
    }

    /**
     * 请输入聚合算法
     */
    public static String noSpecificAggAlgorithm(){
        return ResManager.loadKDString("请输入聚合算法。", "ImportMsgUtils_6", CUR_APP);
    }

    /**
     *聚合算法格式错误：xxxx
     */
    public static String wrongAggAlgorithm(int aggAlgorithmId){
        // The int is boxed and rendered by %s in decimal form; for aggAlgorithmId 5 the message
        // ends with 5. The translated template must keep exactly one placeholder, since a second
        // one would make String.format throw MissingFormatArgumentException.
        return String.format(ResManager.loadKDString("聚合算法格式错误：%s", "ImportMsgUtils_7", CUR_APP), aggAlgorithmId);
    }

    /**
     *上级成员的存储类型为共享类型，不允许更改聚合算法。
     */
    public static String notAllowUpdateAggAlgorithm(){
        return ResManager.loadKDString("上级成员的存储类型为共享类型，不允许更改聚合算法。", "ImportMsgUtils_8", CUR_APP);
    }

    /**
     *上级编码不存在。
     */
    public static String notExistParentNumber(){
        return ResManager.loadKDString("上级编码不存在。", "ImportMsgUtils_9", CUR_APP);
    }

    /**
     * 数据类型为枚举时，不存在枚举项指定
     */
    public static String enumTypeError(){
        return ResManager.loadKDString("数据类型为枚举，无枚举项指定。", "ImportMsgUtils_10", CUR_APP);
    }

    /**
     * 数据类型为日期时不允许指定聚合算法
     */
    public static  String dateTypeError(){
        return ResManager.loadKDString("数据类型为日期，不允许指定聚合算法（只能为“忽略”）。", "ImportMsgUtils_11", CUR_APP);
    }

    /**
     * 枚举项在当前体系和维度下不存在
     */
    public static  String invalidEnumError(String value){
        // value is inserted verbatim between the quote marks of the template; a null value is
        // rendered as the text null by String.format.
        return String.format(ResManager.loadKDString("枚举项'%s'在当前体系和维度下不存在。", "ImportMsgUtils_12", CUR_APP), value);
    }

    /**
     * 当动态计算的下级成员的聚合算法为乘、除时不可进行导入。
     */
    public static  String canotImportOnDynamicCompute(){
        return ResManager.loadKDString("动态计算的下级成员的聚合算法为乘、除时不可进行导入。", "ImportMsgUtils_13", CUR_APP);
    }

    /**
     * 动态计算参数处于关闭状态时，导入的存储类型应默认为存储
     */
    public static  String storeTypeShouldBeStoreOnDynamicComputeIsClose(){
        return ResManager.loadKDString("动态计算参数处于关闭状态时，导入的存储类型应默认为存储。", "ImportMsgUtils_14", CUR_APP);
    }

    /**
     * 编码已存在
     */
    public static  String existNumber(){
        return ResManager.loadKDString("编码已存在。", "ImportMsgUtils_15", CUR_APP);
    }

    /**
     * 不存在指定覆盖的成员
     */
    public static  String notExistOverrideMember(){
        return ResManager.loadKDString("该成员不存在，不支持覆盖。", "ImportMsgUtils_16", CUR_APP);
    }
    
    /**
     * 体系不存在
     */
    public static ErrorCode notExistModel(){
        // The ErrorCode code AbstractDimensionImport_0 is a different identifier from the text key
        // ImportMsgUtils_17, so matching on the code and editing the translation involve two
        // separate names.
        return new ErrorCode("AbstractDimensionImport_0",
                ResManager.loadKDString("体系不存在，请按规范填写模板。", "ImportMsgUtils_17", CUR_APP));
    }

    /**
     * 请先选择数据要导入的体系。
     */
    public static ErrorCode specificModelFirst(){
        // Same split between code and text as notExistModel: the code is
        // AbstractDimensionImport_19 and the text key is ImportMsgUtils_18.
        return new ErrorCode("AbstractDimensionImport_19",
                ResManager.loadKDString("请先选择数据要导入的体系。", "ImportMsgUtils_18", CUR_APP));
    }

    /**
     * 请先选择数据要导入的维度
     */
    public static ErrorCode specificDimensionFirst(){
        // Code AbstractDimensionImport_71 paired with text key ImportMsgUtils_19, following the
        // same split as the two methods above.
        return new ErrorCode("AbstractDimensionImport_71",
                ResManager.loadKDString("请先选择数据要导入的维度。", "ImportMsgUtils_19", CUR_APP));
    }

    /**
     * 该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。
     */
    public static String inconsistentModelWithReportHead(){
        return ResManager.loadKDString("该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。", "ImportMsgUtils_20", CUR_APP);
    }

    /**
     * 该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。
     */
    public static String inconsistentDimensionWithReportHead(){
        return ResManager.loadKDString("该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。", "ImportMsgUtils_21", CUR_APP);
    }

    /**
     * 目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。
     */
    public static String onlySupportNumberAsUniqueKey(){
        return ResManager.loadKDString("目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。", "ImportMsgUtils_22", CUR_APP);
    }

    public static String cannotAddNewChild(String parentNum){
        // Concatenates two separately translated fragments around parentNum instead of using one
        // template, so the word order is fixed in every language. For parentNum P01 the result is
        // the first fragment, then P01, then the second fragment; a null parentNum appears as
        // null.
        return ResManager.loadKDString("不能", "ImportMsgUtils_23", CUR_APP) + parentNum + ResManager.loadKDString("成员下新增成员。", "ImportMsgUtils_24", CUR_APP);
    }

    public static String isTransactionOrgOrNameDuplicate(String orgName, String number){
        // Joins the first fragment, orgName, a literal opening parenthesis, number, and a second
        // fragment whose text starts with the closing parenthesis. For orgName A and number 001
        // the middle reads A(001, which the second fragment closes, so both translations must keep
        // those bracket characters for the result to balance.
        return ResManager.loadKDString("往来组织名称或编码:“", "ImportMsgUtils_25", CUR_APP)  + orgName + "(" + number + ResManager.loadKDString(")”重复。", "ImportMsgUtils_26", CUR_APP);
    }

    public static String prohibitNumberWithUnderline(){
        return ResManager.loadKDString("编码中不允许带下划线。", "ImportMsgUtils_27", CUR_APP);
    }

    public static String noPermisionTip(String number, String permisionName){
        // Positional %1$s and %2$s let a translation reorder the member number and the permission
        // name. With number M1 and permisionName view, the source template yields its fixed prefix
        // followed directly by M1view, with no separator between the two values.
        return String.format(ResManager.loadKDString("无成员%1$s%2$s", "ImportMsgUtils_28", CUR_APP),number,permisionName);
    }

    public static String unexpectedInsertFail(){
        return ResManager.loadKDString("新增失败，请联系开发处理。", "ImportMsgUtils_29", CUR_APP);
    }

    public static String unexpectedOverrideFail(){
        return ResManager.loadKDString("覆盖失败，请联系开发处理。", "ImportMsgUtils_30", CUR_APP);
    }

    /**
     *未知异常：
     */
    public static String unexpectedError(){
        // The text ends with a colon and has no placeholder, so this method itself adds no error
        // detail to the message.
        return ResManager.loadKDString("未知异常：", "ImportMsgUtils_31", CUR_APP);
    }

    /**
     *该行编码不存在。
     */
    public static String currentNumberNotExists(){
        return ResManager.loadKDString("该行编码不存在。", "ImportMsgUtils_32", CUR_APP);
    }

    /**
     * 维度导入线程执行异常：xxxx
     */
    public static String threadExecutionErr(String errMsg){
        // errMsg fills the single %s; for errMsg timeout the result is the localized
        // thread-failure prefix followed by timeout.
        return String.format(ResManager.loadKDString("维度导入线程执行异常：%s", "ImportMsgUtils_33", CUR_APP), errMsg);
    }

    public static String memberAssignmentPermissionValidatorErr(String errMsg){
        // errMsg is passed to loadKDString as its text argument under the fixed key
        // ImportMsgUtils_82, so the same key is used whatever message comes in.
        return ResManager.loadKDString(errMsg, "ImportMsgUtils_82", CUR_APP);
    }

    public static String dependCtrlOrgFail(){
        return ResManager.loadKDString("该成员导入成功，由于其控股组织导入失败，该控股组织字段未能成功更新，请先解决控股组织导入，再覆盖导入。", "ImportMsgUtils_102", CUR_APP);
    }

    /**
     * 预览导入数据正在生成或已经过期
     */
    public static ErrorCode cacheResultExpired() {
        // Both the code and the text key are ImportMsgUtils_34. A new ErrorCode is built on each
        // call, so callers that hold or throw it share no instance.
        return new ErrorCode("ImportMsgUtils_34", ResManager.loadKDString("预览导入数据正在生成或已经过期，请稍后片刻点击刷新或重新导入。", "ImportMsgUtils_34", CUR_APP));
    }

    /**
     * 组织视图编码为空
     */
    public static String isNullCslScheme(){
        return ResManager.loadKDString("组织视图编码为空。", "ImportMsgUtils_35", CUR_APP);
    }

    /**
     * 组织视图编码不存在
     */
    public static String notExistCslScheme(){
        return ResManager.loadKDString("组织视图编码不存在。", "ImportMsgUtils_36", CUR_APP);
    }


    public static String notLegalNotAllowImp(){
        return ResManager.loadKDString("非法定视图不允许导入。", "ImportMsgUtils_114", CUR_APP);
    }

    public static String notAllowImpWhenSchemeEnabled(){
        return ResManager.loadKDString("非法定视图启用时不允许导入。", "ImportMsgUtils_115", CUR_APP);
    }

    /**
     * 父成员下已经存在相同编码的成员。
     */
    public static String duplicateNumOnSameParent(){
        return ResManager.loadKDString("父成员下已经存在相同编码的成员。", "ImportMsgUtils_37", CUR_APP);
    }

    /**
     * 本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。
     */
    public static String failedPreviewImportMsg(){
        return ResManager.loadKDString("本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。", "ImportMsgUtils_38", CUR_APP);
    }

    /**
     * 本次导入数据(成员xx - 可能环路径：xx)可能会导致成员引用之间形成环。
     *
     * @param circlePath 成员引用的环路径，最后一个元素为关键成员编码
     */
    public static String existMemberReferCircle(List<String> circlePath){
        // The last element is taken as the key member, so circlePath needs at least one element;
        // an empty list makes get(-1) throw IndexOutOfBoundsException.
        String keyNumber = circlePath.get(circlePath.size() - 1);
        // The whole path is joined with arrows. For circlePath [A, B, C, A], keyNumber is A and
        // the path text is A->B->C->A; these fill %1$s and %2$s in that order.
        return String.format(
                ResManager.loadKDString("本次导入数据(成员%1$s - 可能环路径：%2$s)可能会导致成员引用之间形成环。", "ImportMsgUtils_39", CUR_APP),
                keyNumber, String.join("->", circlePath));
    }

    /**
     * 加入或更新该成员可能导致形成环(冲突成员编码: xxx)。
     */
    public static String existReferCircle(String number){
        // Unlike existMemberReferCircle, this message shows only the conflicting member number,
        // which fills the single %s; no path is included.
        return String.format(ResManager.loadKDString("加入或更新该成员可能导致形成环(冲突成员编码: %s)。", "ImportMsgUtils_40", CUR_APP), number);
    }

    /**
     * 独立法人公司不能指定控股组织。
     */
    public static String notPermitCtrlOrgOnDependentOrg(){
        return ResManager.loadKDString("独立法人公司不能指定控股组织。", "ImportMsgUtils_41", CUR_APP);
    }

    /**
     * 当前组织为叶子节点，不能指定控股组织。
     */
    public static String notPermitOnNonDependenLegalButIsLeaf(){
        return ResManager.loadKDString("当前组织为叶子节点，不能指定控股组织。", "ImportMsgUtils_42", CUR_APP);
    }

    /**
     * 非独立法人公司且包含子组织，必须指定控股组织。
     */
    public static String needSpecificCtrOrgOnIndependLegalAndIsParent(){
        return ResManager.loadKDString("非独立法人公司且包含子组织，必须指定控股组织。", "ImportMsgUtils_43", CUR_APP);
    }

    /**
     * 控股组织编码尚不存在。
     */
    public static String notExistForCtrlOrg(){
        return ResManager.loadKDString("控股组织编码尚不存在。", "ImportMsgUtils_44", CUR_APP);
    }

    /**
     * 指定的控股组织不是独立法人。
     */
    public static String notIndependLegalForCtrlOrg(){
        return ResManager.loadKDString("指定的控股组织不是独立法人。", "ImportMsgUtils_45", CUR_APP);
    }

    /**
     * 导入默认币和币别变更记录不一致。
     */
    public static String notConsistOfCurrency(){
        return ResManager.loadKDString("导入默认币和币别变更记录不一致。", "ImportMsgUtils_46", CUR_APP);
    }

    /**
     * 新增导入仅能是父节点为ICOEntity的外部组织。
     */
    public static String iCOCheck(){
        return ResManager.loadKDString("新增导入仅能是父节点为ICOEntity的外部组织。", "ImportMsgUtils_47", CUR_APP);
    }

    /**
     * 往来组织导入不允许修改父级编码。
     */
    public static String iCOParentCheck(){
        return ResManager.loadKDString("往来组织导入不允许修改父级编码。", "ImportMsgUtils_85", CUR_APP);
    }
    /**
     * 由于其他数据原因，该数据被终止导入。
     */
    public static String isFastFail(){
        // Takes no argument, so the message names neither the other row nor the reason that
        // stopped this one.
        return ResManager.loadKDString("由于其他数据原因，该数据被终止导入。", "ImportMsgUtils_48", CUR_APP);
    }

    /**
     * 当前组织已经是内部往来组织或外部往来组织，不允许被覆盖。
     */
    public static String notPermitOverrideInnerOrg(){
        return ResManager.loadKDString("当前组织已经是内部往来组织或外部往来组织，不允许被覆盖。", "ImportMsgUtils_49", CUR_APP);
    }

    public static String isSysMember(){
        return ResManager.loadKDString("系统预制的信息不允许覆盖导入。", "ImportMsgUtils_50", CUR_APP);
    }

    /**
     * 当前维度不允许对系统预置成员的明细节点增加新成员。
     */
    public static String notAllowAppendChildForSysMember(){
        return ResManager.loadKDString("当前维度不允许对系统预置成员的明细节点增加新成员。", "ImportMsgUtils_51", CUR_APP);
    }

    public static String isNotSystemCurrencyMember() {
        return ResManager.loadKDString("币别在系统基础资料中不存在，不允许导入。", "ImportMsgUtils_52", CUR_APP);
    }

    public static String parentMemberIsNonShareType() {
        return ResManager.loadKDString("父成员的存储类型为不可共享类型。", "ImportMsgUtils_53", CUR_APP);
    }

    public static String noPermitToChangeStoreType() {
        return ResManager.loadKDString("该成员已经被共享，禁止修改其存储类型为不可共享类型。", "ImportMsgUtils_54", CUR_APP);
    }

    public static String accountChangeRecordInputFormatError() {
        return ResManager.loadKDString("科目变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_55", CUR_APP);
    }

    public static String accountChangeRecordInputDateError() {
        return ResManager.loadKDString("请检查科目变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_56", CUR_APP);
    }

    public static String currChangeRecordInputDateError() {
        return ResManager.loadKDString("请检查币别变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_103", CUR_APP);
    }

    public static String orgChangeRecordDateInputFormatError() {
        return ResManager.loadKDString("组织业务变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_57", CUR_APP);
    }

    public static String orgChangeRecordDateInputError() {
        return ResManager.loadKDString("组织业务变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_58", CUR_APP);
    }

    public static String orgChangeRecordTypeInputError() {
        return ResManager.loadKDString("组织业务变更记录，相邻两行变更类型不能相同。", "ImportMsgUtils_59", CUR_APP);
    }

    public static String orgChangeRecordNameDateFormatInputError() {
        return ResManager.loadKDString("组织名称变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_61", CUR_APP);
    }

    public static String orgChangeRecordNameDateInputError() {
        return ResManager.loadKDString("组织名称变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_62", CUR_APP);
    }

    public static String orgChangeRecordNameInputError() {
        return ResManager.loadKDString("组织名称变更记录，相邻两条记录的名称不能相同。", "ImportMsgUtils_63", CUR_APP);
    }

    public static String orgChangeRecordNameConsistInputError() {
        return ResManager.loadKDString("组织名称变更记录，最后一条记录的名称需要和组织名称一致。", "ImportMsgUtils_64", CUR_APP);
    }

    public static String orgChangeRecordCurrDateFormatInputError() {
        return ResManager.loadKDString("组织币别变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_65", CUR_APP);
    }

    public static String orgChangeRecordCurrDiffInputError() {
        return ResManager.loadKDString("组织币别变更记录，相邻两条记录币别不能相同。", "ImportMsgUtils_66", CUR_APP);
    }

    public static String noPermitAddChildOnCtrlOrg() {
        return ResManager.loadKDString("父成员已被其他成员指定为控股组织，不允许新增下级。", "ImportMsgUtils_68", CUR_APP);
    }

    public static String noSpecificDefinedPropExists(String propName, String propValue) {
        // propName fills %1$s and propValue fills %2$s. For Region and East, both appear quoted in
        // that order. The same text covers both a missing property or value and a property root
        // node used as a value.
        return String.format(ResManager.loadKDString("属性'%1$s'或属性值'%2$s'不存在或属性根节点不能作为属性值。", "ImportMsgUtils_69", CUR_APP), propName, propValue);
    }

    public static String importDimensionNumberError() {
        return ResManager.loadKDString("导入的维度与当前选中的不符。", "ImportMsgUtils_70", CUR_APP);
    }

    public static String importInvalidPermClass() {
        return ResManager.loadKDString("当前体系下，该权限类还未创建，不可导入。", "ImportMsgUtils_71", CUR_APP);
    }

    public static String parentNumberNotExist() {
        return ResManager.loadKDString("该属性值在此属性下父级编码不存在。", "ImportMsgUtils_72", CUR_APP);
    }

    public static String dateBigThanModelOpenDate() {
        return ResManager.loadKDString("生效日期必须大于体系的起始日期。", "ImportMsgUtils_73", CUR_APP);
    }

    public static String orgCurrencyChangeRDEmpty() {
        return ResManager.loadKDString("币别编码未填写。", "ImportMsgUtils_74", CUR_APP);
    }

    public static String orgChangeRdFormatError() {
        // Looks up the key OrgChangeRecordInputFormatValidator_4 rather than a key from the
        // ImportMsgUtils_ series, so its translation is kept under that key.
        return ResManager.loadKDString("格式填写错误，请检查输入格式。", "OrgChangeRecordInputFormatValidator_4", CUR_APP);
    }

    /**
     * 叶子节点且存在数据
     */
    public static String leafNodeAndHasOlapData(){
        return ResManager.loadKDString("父成员已存在多维数据并且为明细成员，不允许新增下级。", "ImportMsgUtils_76", CUR_APP);
    }

    public static String prohibitSetLabelWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，存储类型不可以设置为标签。", "ImportMsgUtils_77", CUR_APP);
    }

    public static String prohibitChangeParentWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，不可变更上级。", "ImportMsgUtils_78", CUR_APP);
    }

    public static String notAllowDisableCtrlOrg() {
        return ResManager.loadKDString("当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "ImportMsgUtils_79", CUR_APP);
    }

    public static String lockTips(String lockDesc) {
        // The template is loaded first and formatted afterwards, so the translation must keep its
        // one %s. For lockDesc LockA, the result is LockA followed by the localized request to
        // wait.
        String fullMsg = ResManager.loadKDString("%s, 请稍候。", "ImportMsgUtils_80", CUR_APP);
        return String.format(fullMsg, lockDesc);
    }

    public static String nameHasExist() {
        return ResManager.loadKDString("名称重复。", "ImportMsgUtils_81", CUR_APP);
    }

    /**
     * 明细节点的存储类型不可为动态计算
     */
    public static String leafNodeShouldNotDynamic(){
        return ResManager.loadKDString("明细节点的存储类型不可为动态计算。", "ImportMsgUtils_83", CUR_APP);
    }

    /**
     * 组织变更记录不能为空
     */
    public static String namechangerdShouldNotNull(){
        return ResManager.loadKDString("覆盖更新组织变更记录不能为空。", "ImportMsgUtils_84", CUR_APP);
    }

    /**
     * 科目精度只允许输入[-4,15]范围内的整数
     */
    public static String scaleValueIllegal(){
        return ResManager.loadKDString("科目精度只允许输入[-4,15]范围内的整数。", "ImportMsgUtils_86", CUR_APP);
    }

    /**
     * 存储类型为标签的科目不能存入科目精度
     */
    public static String storageTypeIllegal(){
        return ResManager.loadKDString("储存类型为标签的科目不能存入科目精度。", "ImportMsgUtils_87", CUR_APP);
    }

    /**
     * 长编码格式不正确
     */
    public static String longnumberFormatIllegal(){
        return ResManager.loadKDString("长编码格式不正确，层级不能小于2或大于3。", "ImportMsgUtils_88", CUR_APP);
    }

    /**
     * 长编码包含的父级编码与父级编码列不相同
     */
    public static String parentOfLongFormatIllegal(){
        return ResManager.loadKDString("长编码包含的父级编码与父级编码列不相同。", "ImportMsgUtils_90", CUR_APP);
    }

    /**
     * 业务分组存储类型格式不正确
     */
    public static String bizStoreTypeFormatIllegal(){
        return ResManager.loadKDString("业务分组存储类型只能是标签。", "ImportMsgUtils_91", CUR_APP);
    }

    /**
     * 业务分组数据类型格式非文本
     */
    public static String bizDatatypeFormatIllegal(){
        return ResManager.loadKDString("业务分组数据类型只能是文本。", "ImportMsgUtils_92", CUR_APP);
    }

    /**
     * 字段成员存储类型格式不正确
     */
    public static String fieldStoreTypeFormatIllegal(){
        return ResManager.loadKDString("字段成员存储类型只能是存储。", "ImportMsgUtils_93", CUR_APP);
    }

    /**
     * 当前体系下，该枚举项还未创建，不可导入
     */
    public static String importInvalidEnumItem() {
        return ResManager.loadKDString("当前体系下，该枚举项还未创建，不可导入。", "ImportMsgUtils_94", CUR_APP);
    }

    /**
     * 当数据类型是枚举时，枚举项不能为空
     */
    public static String importInvalidEnumItemValue() {
        return ResManager.loadKDString("当数据类型是枚举时，枚举项不能为空。", "ImportMsgUtils_95", CUR_APP);
    }

    /**
     * 目标业务分组数据类型已达到最大值
     */
    public static String importOverstepMaxLimit() {
        // Uses the key NewExtSharingTree_0, and the next method uses NewExtSharingTree_2; neither
        // belongs to the ImportMsgUtils_ series.
        return ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0", CUR_APP);
    }

    /**
     * 目标业务分组的共享成员对应分组该数据类型已达到最大值
     */
    public static String importOverstepMaxLimitOfShare() {
        return ResManager.loadKDString("目标业务分组成员的共享成员对应分组该数据类型已达到最大值。", "NewExtSharingTree_2", CUR_APP);
    }

    /**
     * 当前成员已存在数据，数据类型不可以修改
     */
    public static String importInvalidDatatype() {
        return ResManager.loadKDString("当前成员已存在数据，数据类型不可以修改。", "ImportMsgUtils_96", CUR_APP);
    }

    /**
     * 长编码不正确
     */
    public static String longnumberOfNumFormatIllegal(){
        return ResManager.loadKDString("长编码包含的编码与对应编码列不相同。", "ImportMsgUtils_97", CUR_APP);
    }

    /**
     * 长编码不正确
     */
    public static String longnumberOfParNumFormatIllegal(){
        return ResManager.loadKDString("长编码包含的父级编码与对应父级编码不相同。", "ImportMsgUtils_98", CUR_APP);
    }

    /**
     * 分组类型不能为空
     */
    public static String groupTypeIllegal(){
        return ResManager.loadKDString("业务分组的分组类型不能为空。", "ImportMsgUtils_99", CUR_APP);
    }

    /**
     * 分组类型只支持常规类和权益类
     */
    public static String groupTypeValueIllegal(){
        return ResManager.loadKDString("业务分组的分组类型只支持常规类和权益类。", "ImportMsgUtils_100", CUR_APP);
    }

    public static String bizChangeTypeNotExist(String bizChangetType) {
        // bizChangetType is placed at the start of the text through %s. For DISPOSE, the message
        // begins with DISPOSE and continues with the text saying the change type is missing.
        return String.format(ResManager.loadKDString("%s业务变更类型不存在，请先维护当前体系的业务变更类型。", "ImportMsgUtils_104", CUR_APP), bizChangetType);
    }

    public static String existNumberOfSys() {
        return ResManager.loadKDString("该属性值编码已被系统占用。", "ImportMsgUtils_105", CUR_APP);
    }

    public static String fieldNameIsNull() {
        return ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ImportMsgUtils_116", CUR_APP);
    }

    public static String notAllowedExportEnableOrg() {
        return ResManager.loadKDString("非法定视图已启用不能导入组织。", "ImportMsgUtils_117", CUR_APP);
    }

    public static String notAllowedExportOrg() {
        return ResManager.loadKDString("非法定视图不能导入组织。", "ImportMsgUtils_118", CUR_APP);
    }

    public static String scaleTxtNotValid() {
        return ResManager.loadKDString("币别精度格式不正确,请检查格式再导入。", "ImportMsgUtils_106", CUR_APP);
    }

    public static String scaleTxtCurNotSupported(String notSupportCur) {
        // notSupportCur fills %1$s at the start of the message; the positional form stays valid if
        // a translation moves the currency code to a later position.
        return String.format(ResManager.loadKDString("%1$s币别不支持导入，请先在系统中维护对应币种。", "ImportMsgUtils_107", CUR_APP), notSupportCur);
    }

    public static String sceneNotValid() {
        return ResManager.loadKDString("系统中不存在导入的期间编码。", "ImportMsgUtils_108", CUR_APP);
    }

    public static String quoteSceneMustInput() {
        return ResManager.loadKDString("版本化为“是”时情景引用不可为空。", "ImportMsgUtils_109", CUR_APP);
    }

    public static String quoteSceneNotValid() {
        return ResManager.loadKDString("系统中不存在被引用的情景编码。", "ImportMsgUtils_110", CUR_APP);
    }

    public static String sceneCannotQuoted() {
        return ResManager.loadKDString("被引用的情景已经版本化，不能再被引用。", "ImportMsgUtils_111", CUR_APP);
    }

    public static String sceneCannotEditVersionInfo() {
        return ResManager.loadKDString("该情景成员已存在，并且生成了多维数据，不能修改版本化信息。", "ImportMsgUtils_112", CUR_APP);
    }

    public static String presetSceneCannotVersioned() {
        return ResManager.loadKDString("预置的情景不能被版本化。", "ImportMsgUtils_113", CUR_APP);
    }

    public static String tooLongOfNumber() {
        return ResManager.loadKDString("编码长度超出限制", "ImportMsgUtils_124", CUR_APP);
    }

    public static String onlyDynamicMemInput() {
        // This method and the remaining ones take no arguments, so none of their messages names
        // the member, redirect target, enum type or associated member involved.
        return ResManager.loadKDString("只有动态计算类型的成员可以设置重定向","ImportMsgUtils_119", CUR_APP);
    }

    public static String notExistOfAssoMem() {
        return ResManager.loadKDString("该成员设置的关联重定向成员不存在","ImportMsgUtils_120", CUR_APP);
    }

    public static String notExistEnumOfMem() {
        return ResManager.loadKDString("该成员设置的的枚举数据类型不存在","ImportMsgUtils_121", CUR_APP);
    }

    public static String notExistSuitOfAssoMem() {
        return ResManager.loadKDString("找不到符合条件的关联存储成员","ImportMsgUtils_122", CUR_APP);
    }

    public static String inconsistantOfAssoMem() {
        return ResManager.loadKDString("关联存储成员的数据类型与该成员的数据类型不一致","ImportMsgUtils_123", CUR_APP);
    }
}

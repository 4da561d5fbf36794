/*
 * Holds the fi.bcm error-code keys and turns each key into a localized message template and an
 * ErrorCode. create(String) passes the key to getMessage, which switches over the known keys and
 * loads the text from the fi-bcm-common resources. create then builds the ErrorCode through a
 * private singleton instance. matchErrorCode tests a caught KDException against one of these keys.
 * The templates carry positional placeholders such as %s or %1$s to %4$s, which getMessage leaves
 * unfilled.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FiBcmErrorCode {
	
	private FiBcmErrorCode(){
	}
	/**
	 * A stateless instance created once at class load, used only so the static create can reach
	 * the private instance create method.
	 */
	private static final FiBcmErrorCode FI_BCM_ERROR_CODE = new FiBcmErrorCode();
	public static final String IMPORT_FAILED = "fi.bcm.importFailed";
	public static final String PERIOD_CLOSED_ERROR = "fi.bcm.periodClosedError";
	public static final String DATA_NOT_EXIST = "fi.bcm.dataNotExist";
	public static final String SCRIPT_PARAM_ERROR = "fi.bcm.scriptParamError";// 脚本参数异常
	// 本位币流程已提交或归档，或期间未开启
	public static final String PERIOD_FLOW_STATUS_ERROR = "fi.bcm.periodFlowStatusError";
	// 版本化执行模录入控制错误
	public static final String SCENARIO_VERSION_ERROR = "fi.bcm.scenarioVersionError";
	public static final String SCRIPTFUNCTION_PARAMETER_ERROR = "fi.bcm.scriptfunctionParameterError";// 脚本参数异常
	public static final String SCRIPTFUNCTION_SOLUTION_ERROR = "fi.bcm.scriptfunctionSolutionError";// 方案参数异常
	public static final String SCRIPTFUNCTION_INTERNAL_ERROR = "fi.bcm.scriptfunctionInternalError";// 集团内投资参数
	
	public static final String SCRIPTFUNCTION_REPORTTYPE_ERROR = "fi.bcm.scriptfunctionReporttypeError";// 脚本参数异常

	// 强制释放锁失败
	public static final String FORCE_RELEASE_LOCK_FAILED = "fi.bcm.forceReleaseLockFailed";
	/**
	 * The three parameter-count keys below share one family of templates: the over-limit and
	 * under-limit messages take a function name and a count, while the size mismatch takes only
	 * the function name.
	 */
	public static final String PARAM_OVER_LIMIT = "fi.bcm.paramOverLimit";	
	public static final String PARAM_LESS_LIMIT = "fi.bcm.paramLessLimit";	
	public static final String PARAM_SIZE_ERROR = "fi.bcm.paramSizeError";	

	////////////////////////////////////////////////公式相关异常////////////////////////////////////////////
	public static final String EXECUTE_TYPE_ERROR = "fi.bcm.executeTypeError";
	// 表示公式信息有错误
	public static final String CHK_FORMULA_ERROR = "fi.bcm.chkFormulaError";	
	// 勾稽强制通过失败
	public static final String CHK_FORCE_PASS_ERROR = "fi.bcm.chkForcePassError";
	
	//编辑查看维度成员页面保存重复主体提醒
	public static final String BATCH_EDIT_MEMBER_DUPLICATE = "fi.bcm.batchEditMemberDuplicate";	
	
	/**
	 * Keys from here to the bracket error cover batch checking, an empty scenario and the syntax
	 * checks on formula text, and each has its own case in getMessage.
	 */
	public static final String  BATCH_CHKCHECK_ERROR = "fi.bcm.batchChkCheckError";

	public static final String  SCENARIO_EMPTY = "fi.bcm.scenarioEmpty";

	public static final String  CHK_FORMULA_MISSING_EQUATION = "fi.bcm.chkFormulaMissingEquation";

	public static final String  CHK_FORMULA_TEXT_FORMATE_ERROR = "fi.bcm.chkFormulaTextFormatError";

	public static final String  CHK_FORMULA_MISSING_SYMBOL = "fi.bcm.chkFormulaMissingSymbol";

	public static final String  CHK_FORMULA_BRACKET_ERROR = "fi.bcm.chkFormulaBracketError";
	
	/**
	 * Looks up the message for the key and wraps both in a new ErrorCode; a key with no case in
	 * getMessage still yields an ErrorCode, with an empty message.
	 */
	public static ErrorCode create(String errorCode) {
		return FI_BCM_ERROR_CODE.create(errorCode,getMessage(errorCode));
	}

	private ErrorCode create(String errorCode, String message) {
		return new ErrorCode(errorCode, message);
	}

	/**
	 * Switches on the key string, so a null key throws NullPointerException while an unknown key
	 * falls to the default. Each case loads one template by its own resource id from the
	 * fi-bcm-common project, passing an empty argument array. For example,
	 * PERIOD_FLOW_STATUS_ERROR returns a template with four positional slots, %1$s to %4$s, for
	 * organization, year, period and scenario.
	 */
	public static String getMessage(String errorCode) {
		switch (errorCode) {
			case IMPORT_FAILED:
				return ResManager.loadKDString("导入失败:%s", "FiBcmErrorCode_16", "fi-bcm-common", new Object[0]);
			case PERIOD_CLOSED_ERROR:
				return ResManager.loadKDString("[%s]数据期间已关闭或未开启，无法进行操作。", "FiBcmErrorCode_14", "fi-bcm-common", new Object[0]);
			case DATA_NOT_EXIST:
				return ResManager.loadKDString("%s数据不存在，请刷新后重试。", "FiBcmErrorCode_17", "fi-bcm-common", new Object[0]);
			case SCRIPT_PARAM_ERROR:
				return ResManager.loadKDString("执行脚本内容的参数异常", "FiBcmErrorCode_1", "fi-bcm-common", new Object[0]);
			case PERIOD_FLOW_STATUS_ERROR:
				return ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交或归档，亦或期间未开启，相关数据不能进行保存。", "FiBcmErrorCode_3", "fi-bcm-common", new Object[0]);
			case SCENARIO_VERSION_ERROR:
				return ResManager.loadKDString("版本化情景下，未执行版本化的组织不可执行此操作。", "FiBcmErrorCode_6", "fi-bcm-common", new Object[0]);
			case SCRIPTFUNCTION_PARAMETER_ERROR:
				return ResManager.loadKDString("%1$s函数的投资对参数[%2$s]格式错误，只能是以下几种形式“投资单位编码_被投资单位编码”、“投资单位编码_All”或“All_被投资单位编码”，且投资单位编码和被投资单位编码必须是单体组织成员编码", "FiBcmErrorCode_9", "fi-bcm-common", new Object[0]);
			case SCRIPTFUNCTION_SOLUTION_ERROR:
				return ResManager.loadKDString("%s函数必须指定有效的股权方案编码参数，请到“股权及权益信息维护”查询股权方案编码信息", "FiBcmErrorCode_10", "fi-bcm-common", new Object[0]);
			case SCRIPTFUNCTION_INTERNAL_ERROR:
				return ResManager.loadKDString("%s函数的是否集团内投资参数仅支持true（只获取集团内投资的股权信息）、false（只获取非集团内投资的股权信息）或空（不区分是否集团内投资）", "FiBcmErrorCode_11", "fi-bcm-common", new Object[0]);
			case SCRIPTFUNCTION_REPORTTYPE_ERROR:
				return ResManager.loadKDString("%s函数报告类型编码错误", "FiBcmErrorCode_13", "fi-bcm-common", new Object[0]);
			case FORCE_RELEASE_LOCK_FAILED:
				return ResManager.loadKDString("[%1$s|%2$s|%3$s]强制释放锁失败。", "FiBcmErrorCode_12", "fi-bcm-common", new Object[0]);
			case PARAM_OVER_LIMIT:
				return ResManager.loadKDString("%1$s函数参数个数不允许超过%2$s个。", "FiBcmErrorCode_15", "fi-bcm-common", new Object[0]);
			case PARAM_LESS_LIMIT:
				return ResManager.loadKDString("%1$s函数参数个数不允许少于%2$s个。", "FiBcmErrorCode_23", "fi-bcm-common", new Object[0]);
			case PARAM_SIZE_ERROR:
				return ResManager.loadKDString("%s函数参数个数不匹配。", "FiBcmErrorCode_24", "fi-bcm-common", new Object[0]);

			case CHK_FORMULA_ERROR:
				return ResManager.loadKDString("公式存在错误，请检查写法及符号。", "FiBcmErrorCode_2", "fi-bcm-common", new Object[0]);
			case CHK_FORCE_PASS_ERROR:
				return ResManager.loadKDString("勾稽强制通过失败：%s", "FiBcmErrorCode_4", "fi-bcm-common", new Object[0]);

			case BATCH_EDIT_MEMBER_DUPLICATE:
				return ResManager.loadKDString("该范围的成员主体[%s]重复，不可追加更新，请修改后重试！", "FiBcmErrorCode_5", "fi-bcm-common", new Object[0]);	
			case BATCH_CHKCHECK_ERROR:
				return ResManager.loadKDString("批量勾稽检查线程中断异常。", "FiBcmErrorCode_7", "fi-bcm-common", new Object[0]);
			case SCENARIO_EMPTY:
				return ResManager.loadKDString("情景不允许为空。", "FiBcmErrorCode_8", "fi-bcm-common", new Object[0]);
			case CHK_FORMULA_MISSING_EQUATION:
				return ResManager.loadKDString("缺失左等式或者右等式，请检查。", "FiBcmErrorCode_18", "fi-bcm-common", new Object[0]);
			case CHK_FORMULA_TEXT_FORMATE_ERROR:
				return ResManager.loadKDString("文本内容未使用\"\"包裹，请检查。", "FiBcmErrorCode_19", "fi-bcm-common", new Object[0]);
			case CHK_FORMULA_MISSING_SYMBOL:
				return ResManager.loadKDString("缺失配对的引号或者括号，请检查。", "FiBcmErrorCode_20", "fi-bcm-common", new Object[0]);
			case EXECUTE_TYPE_ERROR:
				return ResManager.loadKDString("%1$s函数只允许定义在执行类型为“仅股权重算”的规则脚本中", "FiBcmErrorCode_21", "fi-bcm-common", new Object[0]);
			case CHK_FORMULA_BRACKET_ERROR:
				return ResManager.loadKDString("公式无法使用中文括号，请检查。", "FiBcmErrorCode_22", "fi-bcm-common", new Object[0]);
			// Unknown keys give an empty string rather than an exception, so the ErrorCode built
			// by create has no message text.
			default:
				return "";
		}
	}


	/**
	 * Calls equals on the given key, so a null key throws, while a null code returned by the
	 * exception's ErrorCode just yields false. Matching is exact and case-sensitive:
	 * fi.bcm.importFailed does not match fi.bcm.ImportFailed.
	 */
	public static boolean matchErrorCode(KDException exception, String errorCode) {
		return errorCode.equals(exception.getErrorCode().getCode());
	}
}

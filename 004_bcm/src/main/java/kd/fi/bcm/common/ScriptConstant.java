/*
 * Holds fixed rule-script texts for consolidating balance, profit-and-loss and cash-flow data.
 * Each script is a run of agg('Dimension.Member'); statements separated by newlines. The
 * formula-script slots are all empty strings.
 */
package kd.fi.bcm.common;

/**
 * 系统脚本参数常量
 *
 */
public class ScriptConstant {
	

	/** 合并余额 */
	public static final String BS_RULE_SCRIPT = "agg('Account.R1003');\n" +
			"agg('Account.R1038');\n" + 
			"agg('AuditTrail.ATTotal');\n";


	/**
	 *  合并余额 非累计
	 */
	public static final String BS_RULE_SCRIPT_RPT =  "agg('Account.R1999');\n" ;

	/** 合并损益 */
	public static final String PL_RULE_SCRIPT = "agg('Account.R2002');\n" +
			"agg('Account.R2032');\n" + 
			"agg('AuditTrail.ATTotal');\n"; 

	/**
	 * Cash-flow script. It aggregates three Account members and then AuditTrail.ATTotal, the same
	 * closing step the balance and profit-and-loss scripts use; CF_RULE_SCRIPT_RPT aggregates a
	 * single Account member.
	 */
	public static final String CF_RULE_SCRIPT = "agg('Account.R3003');\n" +
			"agg('Account.R3044');\n" + 
			"agg('Account.R3066');\n" + 
			"agg('AuditTrail.ATTotal');\n"; 

		
	/**
	 *      合并损益非累计
	 */
	public static final String PL_RULE_SCRIPT_RPT =  "agg('Account.R2999');\n" ; 
	

	
	/** 合并现金流量表 */
	public static final String CF_RULE_SCRIPT_RPT =   "agg('Account.R3999');\n";
	
	
	
	/** 合并余额表公式（当前为空） */
	public static final  String BS_FORMULA_EXECUTE_RULE_SCRIPT = ""+ "";
	 	
	/** 非查询出的余额,需要计算的！ */
	public static final String BS_FORMULA_UNEXECUTE_RULE_SCRIPT = "" + "";	
	 	
	 
	/** 合并现流启用折算的公式 */
	public static final String CF_FORMULA_RULE_SCRIPT = "";	
	 
	
	/** 合并损益表公式（当前为空） */
		public static final  String PL_FORMULA_EXECUTE_RULE_SCRIPT = ""+ "";
		 	
		/** 非查询出的损益,需要计算的！ */ 
		public static final String PL_FORMULA_UNEXECUTE_RULE_SCRIPT ="";
			 
}

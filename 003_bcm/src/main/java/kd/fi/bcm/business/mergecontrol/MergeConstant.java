/*
 * Shared string constants for merge control. They cover field names of status and audit columns,
 * single-letter status codes, auto-calculation and include-scope flags, item keys, and
 * comma-separated select field lists.
 */
package kd.fi.bcm.business.mergecontrol;

/**
 * 合并架构常量
 */
public class MergeConstant {

	//合并数据来源
	public final static String col_mergedatasource = "mergedatasource";
	// 合并各状态字段名总结(建议在这里添加)
	public final static String col_calculatestatus = "calculatestatus";
	public final static String col_chkstatus = "chkstatus";
	public final static String col_pccalculatestatus = "pccalculatestatus";
	public final static String col_flowstatus = "flowstatus";
	public final static String col_pcflowstatus = "pcflowstatus";
	public final static String col_archivestatus = "archivestatus";
	public final static String col_checkstatus = "checkstatus";
	public final static String col_adjuststatus = "adjuststatus";
	
	/**
	 * The field that MergeEntityService filters on to find orgs in versioned mode.
	 */
	public final static String col_isversioned = "isversioned";
	public final static String col_scenename = "scenename";
	
	public final static String col_begintime = "begintime";
	public final static String col_endtime = "endtime";
	public final static String col_modifier = "modifiername";
	public final static String col_modifytime = "modifytime";
	public final static String col_flow_modifier = "flowusername";
	public final static String col_flow_time = "flowtime";
	public final static String col_ecdataid = "ecdataid";
	public final static String col_pcdataid = "pcdataid";
	public final static String col_currencynumber = "currencynumber";
	
	public final static String col_progressid = "progressid";

	public final static String col_ismerge = "ismerge";
	/**
	 * The same field names that buildMcObject sets on a new merge control record.
	 */
	public final static String col_creator = "creator";
	public final static String col_createtime = "createtime";
	public final static String STATUS_NONE = ""; // 未开始
	/**
	 * Status codes are stored and compared as strings. Their letters do not follow the workflow
	 * order; processing, for example, uses Z.
	 */
	public final static String STATUS_PENDING = "A"; // 待处理
	public final static String STATUS_UNDONE = "B"; // 未处理
	public final static String STATUS_SUCCESS = "C"; // 执行成功
	public final static String STATUS_ARCHIVE = "D"; // 归档
	public final static String STATUS_FAIL = "E"; // 执行失败
	public final static String STATUS_PROCESSING = "Z"; // 执行中
	public final static String STATUS_UPDATED = "F"; // 数据更新
	public final static String STATUS_UNPASS = "U"; // 未通过

	/**
	 * Auto-calculation flags; the values are strings, not ints.
	 */
	public final static String AUTOCALFLAG_ALL = "0";// 自动整合
	public final static String AUTOCALFLAG_EC = "1";// 自动抵消
	public final static String AUTOCALFLAG_PC = "2";// 自动勾稽

	/**
	 * Include-scope flags, also strings, kept apart from the int mergeScope values in
	 * MergeCondition.
	 */
	public final static String INCLUDE_SELF = "1";// 自身
	public final static String INCLUDE_SUB = "2";// 直属
	public final static String INCLUDE_ALLSUB = "3";// 全部下级

	public final static String ITEM_CAL = "execcalculate";
	public final static String ITEM_CONVERT = "execconvert";
	public final static String ITEM_CONTRIBUTE = "execcontribution";
	
	
	/**
	 * Aliases rename id to memberid and the currency number and name to currencynumber and
	 * currencyname, so rows read with this list expose those column names. The first piece ends
	 * with a comma, which keeps the joined list valid.
	 */
	public final static String ORGSELECT_FIELDS = "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,"
			+ "parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate";
	/**
	 * Includes orgnumber, the key MergeEntityService uses to match control records to orgs.
	 */
	public final static String SELECT_FIELDS = "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,"
			+ "orgnumber,currencynumber,modifier.name";
	/**
	 * The four keys that identify one merge period; MergeEntityService filters on the same four.
	 */
	public final static String REL_FIELDS = "model,scenario,year,period";
	
}

/*
 * Shared constants for the integration layer: lowercase ds_ entity keys, form keys, dimension
 * names, account field names, source system types and codes, names of the parameters used to pull
 * from EAS, and EAS data type codes. Every member is static and final, and the class keeps no
 * state. Of these, IntegrationService uses only DIM_SPLIT, which it uses to split each collected
 * data key into one member per dimension.
 */
package kd.fi.bcm.business.integration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntegrationConstant {

	/**
	 * Each entity key's value is the part of the constant name after KEY_, in lowercase.
	 */
	public static final String KEY_DS_ACCOUNT = "ds_account";
	public static final String KEY_DS_ACCOUNTTABLE = "ds_accounttable";
	public static final String KEY_DS_ASSTACCOUNT = "ds_asstaccount";
	public static final String KEY_DS_ASSTACT = "ds_asstact";
	public static final String KEY_DS_ASSTACTTYPE = "ds_asstacttype";
	public static final String KEY_DS_CHANGETYPE = "ds_changetype";
	public static final String KEY_DS_CURRENCY = "ds_currency";
	public static final String KEY_DS_CUSTOMER = "ds_customer";
	public static final String KEY_DS_MATERIAL = "ds_material";
	public static final String KEY_DS_ORGUNIT = "ds_orgunit";
	public static final String KEY_DS_PERIOD = "ds_period";
	public static final String KEY_DS_REPORTTYPE = "ds_reporttype";
	public static final String KEY_DS_DATAELEMENT = "ds_dataelement";
	public static final String KEY_DS_SUPPLIER = "ds_supplier";
	public static final String KEY_DS_BASEDATA_TPL = "ds_basedata_tpl";// 基础数据通用模板
	public static final String KEY_DS_BASEDATA_TPL_EXT = "ds_basedata_tpl_ext";// 基础数据通用模板扩展表
	public static final String KEY_DS_SRCSYS = "ds_srcsys";
	public static final String KEY_DS_SRCSYSTYPE = "ds_srcsystype";

	/**
	 * A base balance key plus six variants, whose suffix joins a digit equal to BALTYPE_1 or
	 * BALTYPE_5 with one of the letters f, l or r.
	 */
	public static final String KEY_DS_ACCOUNTBALANCE = "ds_accountbalance";
	public static final String KEY_DS_ACCOUNTBALANCE_1F = "ds_accountbalance_1f";
	public static final String KEY_DS_ACCOUNTBALANCE_1L = "ds_accountbalance_1l";
	public static final String KEY_DS_ACCOUNTBALANCE_1R = "ds_accountbalance_1r";
	public static final String KEY_DS_ACCOUNTBALANCE_5F = "ds_accountbalance_5f";
	public static final String KEY_DS_ACCOUNTBALANCE_5L = "ds_accountbalance_5l";
	public static final String KEY_DS_ACCOUNTBALANCE_5R = "ds_accountbalance_5r";

	public static final String KEY_DS_ASSISTBALANCE = "ds_assistbalance";
	public static final String KEY_DS_ASSISTBALANCE_1F = "ds_assistbalance_1f";
	public static final String KEY_DS_ASSISTBALANCE_1L = "ds_assistbalance_1l";
	public static final String KEY_DS_ASSISTBALANCE_1R = "ds_assistbalance_1r";
	public static final String KEY_DS_ASSISTBALANCE_5F = "ds_assistbalance_5f";
	public static final String KEY_DS_ASSISTBALANCE_5L = "ds_assistbalance_5l";
	public static final String KEY_DS_ASSISTBALANCE_5R = "ds_assistbalance_5r";

	public static final String KEY_DS_ASSISTANTDETAIL = "ds_assistantdetail";
	public static final String KEY_DS_ASSISTANTHG = "ds_assistanthg";

	/**
	 * Both execution form constants hold the same string, so either name refers to the same form.
	 */
	public static final String FORM_ISC_DATA_COPY_TRIGGER_F7 = "isc_data_copy_trigger_f7";
	public static final String FORM_ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	public static final String FORM_ISC_COPY_EXECUTION = "isc_data_copy_execution";

	// 维度号
	public static final String DIM_ENTITY = "Entity";
	public static final String DIM_PERIOD = "Period";
	public static final String DIM_CURRENCY = "Currency";
	public static final String DIM_ACCOUNT = "Account";
	public static final String DIM_CHANGETYPE = "ChangeType";
	public static final String DIM_USERDEFINE = "UserDefine";

	public static final String ACCT_COMPANY = "company";
	public static final String ACCT_ACCOUNT = "account";
	public static final String ACCT_DATAELEMENT = "dataelement";
	public static final String ACCT_STARTYEAR = "startyear";
	public static final String ACCT_STARTPERIOD = "startperiod";
	public static final String ACCT_ENDYEAR = "endyear";
	public static final String ACCT_ENDPERIOD = "endperiod";
	public static final String ACCT_CURRENCY = "currency";

	/**
	 * Only the balance type codes 1 and 5 are defined.
	 */
	public static final int BALTYPE_1 = 1;
	public static final int BALTYPE_5 = 5;

	public static final String KEY_ADAPTER = "adapter";
	// 源系统类型
	public static final String SRCSYSTYPE_EAS = "EAS";
	public static final String SRCSYSTYPE_IERP = "IERP";
	// EAS源系统编码
	public static final String SRCSYS_EAS_800 = "800";
	public static final String SRCSYS_EAS_820 = "820";
	public static final String SRCSYS_EAS_850 = "850";
	/**
	 * Separator inside a dimension-member key: IntegrationService splits each data key on it, so
	 * "E01&P03" gives the members E01 and P03 in dimension order. String.split reads this value as
	 * a regular expression, so a new value must avoid regex metacharacters or be quoted.
	 */
	public static final String DIM_SPLIT = "&";
	/**
	 * Declared as a char, so a caller that needs a String, such as String.split, must convert it
	 * first.
	 */
	public static final char BETWEEN_SPIT = ':';
	/**
	 * Ten field paths on entryentity, tagdim1 to tagdim10 in order, so index i holds slot i+1. The
	 * list is unmodifiable, and add or set throws UnsupportedOperationException.
	 */
	public static final List<String> PRESET_DIMS = Collections.unmodifiableList(Arrays.asList("entryentity.tagdim1", "entryentity.tagdim2", "entryentity.tagdim3", "entryentity.tagdim4", "entryentity.tagdim5", "entryentity.tagdim6", "entryentity.tagdim7", "entryentity.tagdim8", "entryentity.tagdim9", "entryentity.tagdim10"));
	/**
	 * Source-side list with the same ten slots, srcdim1 to srcdim10, so each index matches the
	 * same slot number in PRESET_DIMS.
	 */
	public static final List<String> SRC_PRESET_DIMS = Collections.unmodifiableList(Arrays.asList("entryentity.srcdim1", "entryentity.srcdim2", "entryentity.srcdim3", "entryentity.srcdim4", "entryentity.srcdim5", "entryentity.srcdim6", "entryentity.srcdim7", "entryentity.srcdim8", "entryentity.srcdim9", "entryentity.srcdim10"));
	// EAS系统拉取参数信息
	public static final String EAS_PARAM_RPTTYPE = "rptType";// 报表类型
	public static final String EAS_PARAM_PERIODTYPE = "periodType";// 期间类型
	public static final String EAS_PARAM_YEAR = "year";// 年
	public static final String EAS_PARAM_PERIOD = "period";// 周期
	public static final String EAS_PARAM_COMPANYNUMBERS = "companyNumbers";// 组织
	public static final String EAS_PARAM_CURRENCYNUMBERS = "currencyNumbers";// 币别
	public static final String EAS_PARAM_RPTITEMNUMBERS = "rptItemNumbers";// 报表项目（科目表）
	public static final String EAS_PARAM_DATAELEMENTNUMBERS = "dataElementNumbers";// 指标
	public static final String EAS_PARAM_INTEMAPPINGID = "inteMappingId";// 取数据方案的id
	public static final String EAS_PARAM_ISINTEREXCH = "isInterExch";// 是否内部交易
	public static final String EAS_PARAM_SCHEME = "scheme";// 方案
	public static final String EAS_PARAM_TEMPNUMBER = "tempNumber";// 模板编码
	public static final String EAS_PARAM_INDEXPARAMS = "indexParams";

	// 同步指标 后缀
	public static final String SUFFIX_EASSYNCQ = "EASSYNCQ";

	public static final int EAS_DATATYPE_MONEY = 1;// 金额
	public static final int EAS_DATATYPE_QUANTITY = 2;// 数量
	public static final int EAS_DATATYPE_TXT = 3;// 文本

	/**
	 * Stored as strings so the leading zeros survive; parsing them to int would drop the zeros.
	 */
	public static final String EAS_CUSTOMER_NUMBER = "0005";
	public static final String EAS_SUPPLIER_NUMBER = "0006";

	public static final String SPENDTIMEMESSAGE = "spendTimeMessage";
	/**
	 * An uppercase prefix, unlike the lowercase ds_ entity keys, so any name built from it starts
	 * with T_DS_.
	 */
	public static final String EXTENDSTABLE_PREFIX = "T_DS_";

}

/*
 * Holds the string codes of bcm's system dimensions and their preset members, plus a few
 * collections built once at class load from constants declared above them: the rate-member sets,
 * process groupings and a process-to-process map. Several constants share one value across
 * dimensions ("YTD", "PC", "Actual", "VNone", "InvestOrg"), so a code alone does not say which
 * dimension it came from. isEquals compares two codes and treats null as never equal.
 */
package kd.fi.bcm.common;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.MapInitHelper;

/**
 * bcm中系统维度成员常量
 *
 */
public class SysMembConstant {
	
	//region 维度
	/**
	 * 会计科目
	 */
	public static final String A_Account = "Account";

	/**
	 * 期初汇率
	 */
	public static final String A_BOYRate = "BOYRate";
	
	/**
	 * 期初平均汇率
	 */
	public static final String A_BOYAverageRate = "BOYAverageRate";

	/**
	 * 期初自定义汇率
	 */
	public static final String A_BOYUserdefinedRate = "BOYUserdefinedRate";
	
	/**
	 * 期末汇率
	 */
	public static final String A_ClosingRate = "ClosingRate";
	
	/**
	 * 平均汇率
	 */
	public static final String A_AverageRate = "AverageRate";

	/**
	 * 自定义汇率
	 */
	public static final String A_UserdefinedRate = "UserdefinedRate";
	
	/**
	 * 查询平均汇率
	 */
	public static final String A_ExchangeRate = "ExchangeRate";

	/** 查询出入汇率 */
	public static final String A_EntryExchangeRate = "EntryExchangeRate";

	/**
	 * 每月天数（下标为月份，0 占位）
	 */
	public static final List<Integer> dayofMonth = Collections.unmodifiableList(Arrays.asList(0,31,29,31,30,31,30,31,31,30,31,30,31));

	/**
	 * 汇率成员编码
	 */
	public static final Set<String> rateNumbers = Collections.unmodifiableSet(new HashSet<String>(16) {
		// An anonymous HashSet subclass inherits Serializable, so the id is pinned here. The
		// double-brace initializer runs before the outer unmodifiableSet wrap, so its add calls
		// succeed, while adds made later through the wrapper throw UnsupportedOperationException.
		private static final long serialVersionUID = 1L;

		{
			// Six base rate codes go in first; of these, only BOYUserdefinedRate and
			// UserdefinedRate also get numbered variants below.
			this.add(A_BOYRate);
			this.add(A_BOYAverageRate);
			this.add(A_BOYUserdefinedRate);
			this.add(A_ClosingRate);
			this.add(A_AverageRate);
			this.add(A_UserdefinedRate);
			// Appends suffixes 1 through 10 to two bases, adding 20 codes from
			// "BOYUserdefinedRate1" to "UserdefinedRate10". With the six above the set holds 26,
			// so it grows past its initial capacity of 16 while filling.
			for (int i = 1; i <= 10; i++) {
				this.add(A_BOYUserdefinedRate + i);
				this.add(A_UserdefinedRate + i);
			}
		}
	});

	/**
	 * 汇率前期编码
	 */
	public static final Set<String> preRateNumbers = Collections.unmodifiableSet(new HashSet<String>(16) {
		// Same pattern as rateNumbers. This field must stay below rateNumbers because static
		// fields initialize in textual order, and reading rateNumbers before it is assigned would
		// throw NullPointerException.
		private static final long serialVersionUID = 1L;

		{
			// Prefixes every rate code with "pre": "ClosingRate" becomes "preClosingRate" and
			// "UserdefinedRate3" becomes "preUserdefinedRate3", giving 26 entries.
			rateNumbers.forEach(e -> this.add("pre" + e));
		}
	});

	/**
	 * 变动类型
	 */
	public static final String CT_CHANGETYPE = "ChangeType";

	/**
	 * 无
	 */
	public static final String CT_CT01None = "EndingBalance";

	/**
	 * Same value as VIEW_YTD, so the string alone cannot tell this change-type member from the
	 * view member.
	 */
	public static final String CT_YTD = "YTD";
	/**
	 * 当期  (报表维/RptDS)
	 */
	public static final String CT_CURRPERIOD = "CurrentPeriod";
	/**
	 * 期末
	 */
	public static final String CT_EndBalance = "EndingBalance";
	/**
	 * 期初 指 上年结转
	 */
	public static final String CT_BeginY = "BBOY";
	/**
	 * 借款期初
	 */
	public static final String CT_BBOY01 = "BBOY01";
	/**
	 * 投资期初
	 */
	public static final String CT_BBOY02 = "BBOY02";
	/**
	 * 应收账款期初
	 */
	public static final String CT_BBOY03 = "BBOY03";
	/**
	 * 利息收入期初
	 */
	public static final String CT_BBOY04 = "BBOY04";
	/**
	 * 上期末
	 */
	public static final String CT_BFLY = "BFLY";
	/**
	 * 全年增加
	 */
	public static final String CT_FYIncrease = "FYIncrease";
	/**
	 * 全年减少
	 */
	public static final String CT_FyDecrease = "FYDecrease";
	/**
	 * 本期增加
	 */
	public static final String CT_CPIncrease = "CPIncrease";
	/**
	 * 本期减少
	 */
	public static final String CT_CPDecrease = "CPDecrease";

	/**
	 * 期初值
	 */
	public static final String CT_BBOY = "BBOY";

	/**
	 * 本期分录汇率差异
	 */
	public static final String CT_CPTraDif = "CPTraDif";
	/**
	 * 全年分录汇率差异
	 */
	public static final String CT_FYTraDif = "FYTraDif";

	/**
	 * 全年变动
	 */
	public static final String CT_FYChange = "FYChanges";
	/**
	 * 本期变动
	 */
	public static final String CT_CPChanges = "CPChanges";

	/**
	 * 本期期初
	 */
	public static final String CT_BOP = "BOP";
	/**
	 * 无
	 */
	public static final String CT_CTNone = "CTNone";

	/**
	 * 账套
	 */
	public static final String AT_AuditTrail = "AuditTrail";

	public static final String AT_Integration = "Integration";

	/**
	 * 录入数
	 */
	public static final String AT_ENTITYINPUT = "EntityInput";
	/**
	 * 日常业务数据
	 */
	public static final String AT_RPTDS = "RptDS";
	/**
	 * 合并调整分录
	 */
	public static final String AT_ADJE = "ADJE";
	/**
	 * 账套合计
	 */
	public static final String AT_ATTotal = "ATTotal";

	/**
	 * 手工调整分录
	 */
	public static final String AT_ManualJournal = "ManualJournal";

	/**
	 * 自动调整分录
	 */
	public static final String AT_AutoJournal = "AutoJournal";

	/**
	 * 联动调整分录
	 */
	public static final String AT_LinkageJournal = "LinkageJournal";

	/**
	 * 数据采集  
	 */
	public static final String AT_DataCollection = "DataCollection";

	/**
	 * 工作底稿
	 */
	public static final String AT_CWP = "CWP";

	/**
	 * 自动调整工作底稿
	 */
	public static final String AT_AUTOCWP = "AutoCWP";

	/**
	 * "UTTotal" is a different member from ATTotal, which the ScriptConstant rule scripts
	 * aggregate as AuditTrail.ATTotal.
	 */
	public static final String AT_UTTotal = "UTTotal";

	/**
	 * 无
	 */
	public static final String AT_ATNone = "ATNone";

	/**
	 * 调整汇率差异
	 */
	public static final String AT_TraDif = "TraDif";

	/**
	 * 录入折算差异
	 */
	public static final String AT_EntityInputTraDif = "EntityInputTraDif";

	// endregion

	public static final String C_EC = "EC";

	/**
	 * EC, DC and PC make up CurrencyVariable below.
	 */
	public static final String C_DC = "DC";

	/**
	 * Same string as BP_PC, so a bare "PC" can be either a currency member or a process member.
	 */
	public static final String C_PC = "PC";

	/**
	 * Not in CurrencyVariable, so a membership check against that set returns false for "OC".
	 */
	public static final String C_OC = "OC";

	/**
	 * 币别
	 */
	public static final String C_Currency = "Currency";

	/**
	 * 币别无
	 */
	public static final String C_CNONE = "CNone";

	/**
	 * 币别（编码）
	 */
	public static final String C_DimensionCurrency = "Currency";
	/**
	 * 币别（短编码）
	 */
	public static final String C_DimensionShortNum = "C";

	/**
	 * 人民币
	 */
	public static final String C_CNY = "CNY";

	/**
	 * 投资组织币别EC
	 */
	public static final String C_INVESTORGEC = "INVESTORGEC";

	/**
	 * 投资组织币别PC
	 */
	public static final String C_INVESTORGPC = "INVESTORGPC";

	/**
	 * 拥有权益EC
	 */
	public static final String C_HOLDERORGEC = "HOLDERORGEC";

	/**
	 * 拥有权益PC
	 */
	public static final String C_HOLDERORGPC = "HOLDERORGPC";
	/**
	 * 合并组织EC
	 */
	public static final String C_COMMONORGEC = "COMMONORGEC";

	/**
	 * 系统预定义的币别数值型成员
	 */
	@SuppressWarnings("deprecation")
	public static final Set<String> CurrencyVariable = Collections.unmodifiableSet(Sets.newHashSet(
			C_EC,C_DC,C_PC));

	/**
	 * 会计政策
	 */
	public static final String MG_PRCGAAP = "PRCGAAP";

	/**
	 * 无
	 */
	public static final String NONE = "None";

	/**
	 * Distinct from NONE's "None", so isEquals(MG_NONE, NONE) is false.
	 */
	public static final String MG_NONE = "MGNone";

	/**
	 * 国际会计准则
	 */
	public static final String MG_IFRS = "IFRS";

	/**
	 * 多会计准则
	 */
	public static final String MG_MultiGAAP = "MultiGAAP";

	/**
	 * 核算维/RptDS
	 */
	public static final String S_MRPT = "MRpt";

	/**
	 * 核算维/DS
	 */
	public static final String S_ACTUAL = "Actual";

	/**
	 * 场景
	 */
	public static final String S_Scenario = "Scenario";

	/**
	 * 预算
	 */
	public static final String S_Budget = "Budget";

	/**
	 * 非场景
	 */
	public static final String S_NoScenario = "NoScenario";


    /**
     * Each dimension has its own none member (ICNone, MCNone, BPNone, CNone, ATNone), and these
     * values differ from one another.
     */
    public static final String IC_NONE = "ICNone";

    /**
     * Forms the middle segment of the two long numbers below. For example, IC_LN_ICEntity is
     * "InternalCompany!ICTotal!ICEntity", joined with the '!' that SystemSeparator defines as the
     * long-number separator.
     */
    public static final String IC_ICTotal = "ICTotal";
    /**
     * 内部往来实体维 Id
     */
    public static final String IC_ICEntity = "ICEntity";
    /**
     * 内部往来对方组织维 Id
     */
    public static final String IC_ICOEntity = "ICOEntity";
    /**
     * 内部往来
     */
    public static final String IC_InternalCompany = "InternalCompany";


	/**
	 * 内部往来对方实体
	 */
	public static final String IC_LN_ICOEntity = IC_InternalCompany + "!" + IC_ICTotal + "!" + IC_ICOEntity;


	/**
	 * 内部往来实体
	 */
	public static final String IC_LN_ICEntity = IC_InternalCompany + "!" + IC_ICTotal + "!" + IC_ICEntity;

	/**
	 * 投资组织
	 */
	public static final String IC_INVESTORG = "InvestOrg";

	/**
	 * 拥有权益组织
	 */
	public static final String IC_HOLDERORG = "HolderOrg";
	/**
	 * 自身组织
	 */
	public static final String MC_MyCompany = "MyCompany";

	/**
	 * 自身组织无
	 */
	public static final String MC_NONE = "MCNone";

	/**
	 * 投资组织
	 */
	public static final String MC_INVESTORG = "InvestOrg";

	/**
	 * 拥有权益组织
	 */
	public static final String MC_HOLDERORG = "HolderOrg";

	/**
	 * 过程
	 */
	public static final String BP_Process = "Process";

	/**
	 * Target of two ProcessMap entries, EIRpt and CS, and one half of EIRptAndIRptSet.
	 */
	public static final String BP_IRPT = "IRpt";

	public static final String BP_CSTE = "CSTE";

	/**
	 * CS maps to IRpt in ProcessMap but, unlike EIRpt, is not in EIRptAndIRptSet.
	 */
	public static final String BP_CS = "CS";

	/**
	 * Member of EIRptAndIRptSet, and mapped to IRpt by ProcessMap.
	 */
	public static final String BP_EIRpt = "EIRpt";

	public static final String BP_TCF = "TCF";

	/**
	 * 合并调整分录
	 */
	public static final String BP_ADJ = "ADJ";

	public static final String BP_ADJT = "ADJT";

	public static final String BP_EJET = "EJET";

	public static final String BP_EJE = "EJE";

	public static final String BP_PCT = "PCT";


	/**
	 * Same string as C_PC.
	 */
	public static final String BP_PC = "PC";


	/**
	 * CC, CCTotal, CCADJ, EJE, PRPT, CADJ, ARPT and ADJ together make up BP4CHK.
	 */
	public static final String BP_CC = "CC";

	public static final String BP_CT = "CT";

	/**
	 * The value is upper-case "SIRPT" while BP_IRPT is "IRpt". String.equals and isEquals are
	 * case-sensitive, so codes must match these spellings exactly.
	 */
	public static final String BP_SIRpt = "SIRPT";

	public static final String BP_SRpt = "SRPT";

	public static final String BP_SADJ = "SADJ";

	public static final String BP_SCADJ = "SCADJ";

	public static final String BP_SCCADJ = "SCCADJ";

	public static final String BP_CCADJ = "CCADJ";

	public static final String BP_ADJA = "ADJA";

	public static final String BP_DADJ = "DADJ";

	public static final String BP_DEJE = "DEJE";

	public static final String BP_SEJE = "SEJE";

	public static final String BP_SEIC = "SEIC";

	public static final String BP_SEIT = "SEIT";

	public static final String BP_SEOE = "SEOE";

	public static final String BP_SECF = "SECF";

	public static final String BP_SEOther = "SEOther";

	public static final String BP_EICA = "EICA";

	public static final String BP_EIT = "EIT";

	public static final String BP_EOE = "EOE";

	public static final String BP_ECF = "ECF";

	public static final String BP_EOther = "EOther";

	/**
	 * 过程无
	 */
	public static final String BP_BPNONE = "BPNone";

	public static final String BP_ARPT = "ARPT";

	public static final String BP_PRPT = "PRPT";

	public static final String BP_RPT = "Rpt";

	public static final String BP_CADJ = "CADJ";

	public static final String BP_CCTotal = "CCTotal";


	/**
	 * 汇率调整
	 */
	public static final String BP_RADJ = "RAdj";

	/** 汇率调整 */
	public static final String BP_ERADJ = "ERAdj";

	/**
	 * ProcessMap has no key "ERpt"; only ERAdj, EIRpt and CS are mapped.
	 */
	public static final String BP_ERPT = "ERpt";


	/**
	 * Upper-case "TARPT" differs in case style from BP_TRPT's "TRpt".
	 */
	public static final String BP_TARPT = "TARPT";

	public static final String BP_TADJ = "TADJ";

	public static final String BP_TRPT = "TRpt";

	public static final String BP_DIF = "DIF";


	/**
	 * [EIRpt,IRpt]
	 */
	public static final Set<String> EIRptAndIRptSet =Collections
			.unmodifiableSet(Sets.newHashSet(BP_EIRpt,BP_IRPT));

	/**
	 * Pairs ERAdj with RAdj, the same pair that ProcessMap maps from one to the other.
	 */
	public static final Set<String> EAdjAndRAdjSet =Collections
			.unmodifiableSet(Sets.newHashSet(BP_ERADJ,BP_RADJ));

	/**
	 * EIRpt->IRpt, ERAdj->RAdj, CS->IRpt
	 */
	public static final Map<String, String> ProcessMap = MapInitHelper.ofMap(
			BP_EIRpt, BP_IRPT,
			BP_ERADJ, BP_RADJ,
			BP_CS,BP_IRPT
	);

	/**
	 * Eight distinct process codes. It is built with Guava's Sets.newHashSet and not wrapped like
	 * the sets above, so it is a mutable HashSet shared by every user of the class.
	 */
	public static final Set<String> BP4CHK = Sets.newHashSet(BP_CCTotal,BP_CCADJ, BP_CC, BP_EJE, BP_PRPT,
			BP_CADJ, BP_ARPT, BP_ADJ);

	/**
	 * 实体
	 */
	public static final String E_Entity = "Entity";

	public static final String E_RatePreset = "RatePreset";

	public static final String E_RateEntity = "RateEntity";

	/**
	 * Same value as IC_INVESTORG and MC_INVESTORG, so the three constants are interchangeable by
	 * value.
	 */
	public static final String E_INVESTORG ="InvestOrg";

	/**
	 * Same value as IC_HOLDERORG and MC_HOLDERORG.
	 */
	public static final String E_HOLDERORG = "HolderOrg";
	
	
	public static final String P_YD_M_01 = "YD_M01";

	public static final String P_YD_D_01 = "YD_D0101";
	/**
	 * 上年年末
	 */
	public static final String P_M_00 = "M_M00";

	/**
	 * 一月
	 */
	public static final String P_M_01 = "M_M01";

	/**
	 * 十二月
	 */
	public static final String P_M_12 = "M_M12";

	/**
	 * 一季度
	 */
	public static final String P_M_Q1 = "M_Q1";

	/**
	 * 二季度
	 */
	public static final String P_M_Q2 = "M_Q2";

	/**
	 * 三季度
	 */
	public static final String P_M_Q3 = "M_Q3";

	/**
	 * 四季度
	 */
	public static final String P_M_Q4 = "M_Q4";

	/**
	 * 上半年
	 */
	public static final String P_M_HF1 = "M_HF1";

	/**
	 * 下半年
	 */
	public static final String P_M_HF2 = "M_HF2";

	/**
	 * 上半年
	 */
	public static final String P_Q_HF1 = "Q_HF1";

	/**
	 * 一季度
	 */
	public static final String P_Q_Q1 = "Q_Q1";

	/**
	 * 上半年
	 */
	public static final String P_HF_HF1 = "HF_HF1";

	/**
	 * 期间
	 */
	public static final String P_PeriodDimensionNum = "Period";
	/**
	 * Same value as P_PeriodDimensionNum.
	 */
	public static final String P_Period = "Period";
	/**
	 * 当期
	 */
	public static final String P_CurrentPeriod = "CurrentPeriod";

	/**
	 * 上期
	 */
	public static final String P_LastPeriod = "LastPeriod";
	
	/**
	 * 上期
	 */
	public static final String P_LastPeriodX = "LastPeriodX";

	/**
	 * 年度累计汇总
	 */
	public static final String P_M_YearTotal = "M_YearTotal";

	/**
	 * Concatenation reproduces a month code: P_M_M0 + "1" gives "M_M01", equal to P_M_01.
	 */
	public static final String P_M_M0 = "M_M0";

	/**
	 * P_M_M + "12" gives "M_M12", equal to P_M_12, so months need two digits with this stem.
	 */
	public static final String P_M_M = "M_M";
	
	/**
	 * P_Q_Q + "1" gives "Q_Q1", equal to P_Q_Q1.
	 */
	public static final String P_Q_Q = "Q_Q";


	//endregion

	//region 年度
	/**
	 * 年度
	 */
	public static final String Y_Year = "Year";

	/**
	 * 当年
	 */
	public static final String Y_CurrentYear = "CurrentYear";

	/**
	 * 上年
	 */
	public static final String Y_LastYear = "LastYear";

	/**
	 * 全年
	 */
	public static final String Y_AllYear = "AllYear";

	/**
	 * 财年
	 */
	public static final String Y_FY = "FY";

	//endregion

	//region dataSort
	/**
	 * 数据类型
	 */
	public static final String DS_DATASORT = "DataSort";

	/**
	 * Shares "Actual" with S_ACTUAL and DT_ACTUAL.
	 */
	public static final String DS_ACTUAL = "Actual";

	public static final String PJ_None = "PJNone";

	//endregion

	//region dataType
	public static final String DT_DATATYPE = "DataType";

	public static final String DT_ACTUAL = "Actual";

	/**
	 * Same value as S_Budget.
	 */
	public static final String DT_BUDGET = "Budget";
	//endregion

	//region version
	public static final String V_NONE = "VNone";

	public static final String V_VERSION = "Version";
	//endregion

	//region measures
	public static final String M_MEASURES = "Measures";

	public static final String M_BALANCE = "Balance";

	/**
	 * Same value as VIEW_PERIODIC.
	 */
	public static final String M_PERIODIC = "Periodic";

	//endregion

	//region view
	public static final String VIEW = "View";

	/**
	 * Same "VNone" as V_NONE, so isEquals cannot tell the view none member from the version none
	 * member.
	 */
	public static final String VIEW_NONE = "VNone";

	public static final String VIEW_YTD = "YTD";

	public static final String VIEW_PERIODIC = "Periodic";

	public static final String VIEW_QTD = "QTD";

	public static final String VIEW_HYTD = "HYTD";

	//endregion


	public static final String EXT_EXTENDS = "Extends";

	/**
	 * Unlike Objects.equals, this returns false when both arguments are null. Otherwise it is a
	 * case-sensitive String.equals: isEquals("IRpt", "IRPT") is false and isEquals("EC", C_EC) is
	 * true.
	 */
	public static final boolean isEquals(String c1, String c2) {
		// A single null argument is enough to skip the comparison.
		if (null != c1 && null != c2) {
			return c1.equals(c2);
		}
		// Reached whenever either argument is null, including null with null.
		return false;
	}


}

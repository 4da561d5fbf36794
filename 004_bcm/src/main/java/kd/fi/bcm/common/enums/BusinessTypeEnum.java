/*
 * Defines the consolidation business types. Each one pairs a name, a numeric-string index, a
 * display text, a description and a process member code such as "ADJ" or "EICA". The constructor
 * stores text and description once, when the class initializes. getText and getDescription instead
 * switch on the index and resolve the ResManager string again on every call, using the stored
 * field only for an index the switch does not list. The static lookups scan values() in
 * declaration order and return the first constant whose name, index, process code or text matches,
 * or null when none does.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * <p>
 * 名称：业务类型枚举
 * <p>
 */
public enum BusinessTypeEnum {

	/**
	 * Constructor arguments are name, index, text, description and process code. Constants are
	 * declared out of index order (0, 14, 13, 2, 11, ...), so code must find a type through
	 * indexOf, not ordinal(). Each index from "0" to "15" and each process code appears once, so
	 * every search below has at most one match.
	 */
	RPTADJUSTSELFLEVEL("RPTADJUSTSELF", "0", getRPTADJUSTSELFLEVELText(), "过程成员为“个别报表”，调整个体公司的个别报表数据。", "IRpt"),

	EADJ("ERAdj", "14", getERADJText(), "过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。", "ERAdj"),

	RADJ("RAdj", "13", getRADJText(), "过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。", "RAdj"),

	ADJUSTSUBLEVEL("ADJUSTSUBLEVEL", "2", getADJUSTSUBLEVELText(), "过程成员为“ADJ合并调整”，在已选合并节点层面，对其所属个体公司进行调整。", "ADJ"),

	ADJUSTLAYERLEVEL("ADJUSTLAYERLEVEL", "11", getADJUSTLAYERLEVEL(),
			"过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。", "CADJ"),

	ADJUSTOFFSETLEVEL("ADJUSTOFFSETLEVEL", "12", getADJUSTOFFSETLEVEL(),
			"过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。", "EJE"),

	ADJUSTCONTRIBUTIONLEVEL("ADJUSTCONTRIBUTIONLEVEL", "10", getADJUSTCONTRIBUTIONLEVEL(),
			"过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。", "CCADJ"),

	ADJUSTSELFLEVEL("ADJUSTSELFLEVEL", "1", getADJUSTSELFLEVELText(),
			"过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。", "DADJ"),

	OFFSETSELFLEVEL("OFFSETSELFLEVEL", "4", getOFFSETSELFLEVELText(),
			"过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。", "DEJE"),

	ADJUSTCROSSLEVEL("ADJUSTCROSSLEVEL", "3", getADJUSTCROSSLEVELText(),
			"过程成员为“CS合并报表”，针对已选合并节点的合并后数据进行调整。", "CS"),

	PADJ("PADJ", "15", getPADJText(), "过程成员为“比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整。", "PADJ"),

	OFFSETEICA("OFFSETEICA", "5", getOFFSETEICAText(), "过程成员为“EICA往来类”，在已选合并节点层面，对其所属个体公司进行抵销。", "EICA"),

	OFFSETEIT("OFFSETEIT", "6", getOFFSETEITText(), "过程成员为“EIT交易类”，在已选合并节点层面，对其所属个体公司进行抵销。", "EIT"),

	OFFSETEOE("OFFSETEOE", "8", getOFFSETEOEText(), "过程成员为“EOE投资类”，在已选合并节点层面，对其所属个体公司进行抵销。", "EOE"),

	OFFSETECF("OFFSETECF", "7", getOFFSETECFText(), "过程成员为“ECF现金流量类”，在已选合并节点层面，对其所属个体公司进行抵销。", "ECF"),

	OFFSETEOther("OFFSETEOther", "9", getOFFSETEOtherText(), "过程成员为“EOther其他类”，在已选合并节点层面，对其所属个体公司进行抵销。",
			"EOther");

	/**
	 * Returned by searchNameByProcessNumber and getAllMapNumber and matched by searchByName; it
	 * differs from processNumber, e.g. ADJUSTSUBLEVEL carries "ADJ".
	 */
	private String name;
	/**
	 * Kept as a String and compared as text by the switches and by indexOf, so "02" does not match
	 * "2".
	 */
	private String index;
	/**
	 * Resolved once when the class initializes; getText returns it only from its default branch.
	 */
	private String text;
	/**
	 * Unresolved literal; getDescription returns the ResManager-resolved sentence for every listed
	 * index and this value only by default.
	 */
	private String description;
	/**
	 * Matched by the two searchByProcessNumber methods.
	 */
	private String processNumber;

	BusinessTypeEnum(String name, String index, String text, String description, String processNumber) {
		this.name = name;
		this.index = index;
		this.text = text;
		this.description = description;
		this.processNumber = processNumber;
	}

	public String getName() {
		return name;
	}

	public String getProcessNumber() {
		return processNumber;
	}

	public String getIndex() {
		return index;
	}

	public String getText() {

		// The sixteen cases cover every index the constants use, so the text is looked up again on
		// each call rather than read from the field captured at initialization.
		switch (index) {
		case "0":
			return getRPTADJUSTSELFLEVELText();

		case "1":
			return getADJUSTSELFLEVELText();

		case "2":
			return getADJUSTSUBLEVELText();

		case "3":
			return getADJUSTCROSSLEVELText();

		case "4":
			return getOFFSETSELFLEVELText();

		case "5":
			return getOFFSETEICAText();

		case "6":
			return getOFFSETEITText();

		case "7":
			return getOFFSETECFText();

		case "8":
			return getOFFSETEOEText();

		case "9":
			return getOFFSETEOtherText();

		case "10":
			return getADJUSTCONTRIBUTIONLEVEL();

		case "11":
			return getADJUSTLAYERLEVEL();

		case "12":
			return getADJUSTOFFSETLEVEL();

		case "13":
			return getRADJText();

		case "14":
			return getERADJText();

		case "15":
			return getPADJText();
		// Reached only if a constant gets an index with no case here.
		default:
			return text;
		}

	}

	public String getDescription() {

		// Each index has its own resource key under fi-bcm-common, passed with the same sentence
		// as the constructor argument; e.g. OFFSETEICA has index "5" and resolves key
		// BusinessTypeEnum_11.
		switch (index) {

		case "0":
			return ResManager.loadKDString("过程成员为“个别报表”，调整个体公司的个别报表数据。", "BusinessTypeEnum_1", "fi-bcm-common",
					new Object[0]);

		case "1":
			return ResManager.loadKDString("过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。",
					"BusinessTypeEnum_3", "fi-bcm-common", new Object[0]);

		case "2":
			return ResManager.loadKDString("过程成员为“ADJ合并调整”，在已选合并节点层面，对其所属个体公司进行调整。",
					"BusinessTypeEnum_5", "fi-bcm-common", new Object[0]);

		case "3":
			return ResManager.loadKDString("过程成员为“CS合并报表”，针对已选合并节点的合并后数据进行调整。", "BusinessTypeEnum_7",
					"fi-bcm-common", new Object[0]);

		case "4":
			return ResManager.loadKDString("过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。",
					"BusinessTypeEnum_9", "fi-bcm-common", new Object[0]);

		case "5":
			return ResManager.loadKDString("过程成员为“EICA往来类”，在已选合并节点层面，对其所属个体公司进行抵销。",
					"BusinessTypeEnum_11", "fi-bcm-common", new Object[0]);

		case "6":
			return ResManager.loadKDString("过程成员为“EIT交易类”，在已选合并节点层面，对其所属个体公司进行抵销。",
					"BusinessTypeEnum_13", "fi-bcm-common", new Object[0]);

		case "7":
			return ResManager.loadKDString("过程成员为“ECF现金流量类”，在已选合并节点层面，对其所属个体公司进行抵销。",
					"BusinessTypeEnum_15", "fi-bcm-common", new Object[0]);

		case "8":
			return ResManager.loadKDString("过程成员为“EOE投资类”，在已选合并节点层面，对其所属个体公司进行抵销。",
					"BusinessTypeEnum_17", "fi-bcm-common", new Object[0]);

		case "9":
			return ResManager.loadKDString("过程成员为“EOther其他类”，在已选合并节点层面，对其所属个体公司进行抵销。",
					"BusinessTypeEnum_19", "fi-bcm-common", new Object[0]);

		case "10":
			return ResManager.loadKDString(
					"过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。", "BusinessTypeEnum_20",
					"fi-bcm-common", new Object[0]);

		case "11":
			return ResManager.loadKDString(
					"过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。", "BusinessTypeEnum_32",
					"fi-bcm-common", new Object[0]);

		case "12":
			return ResManager.loadKDString(
					"过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。",
					"BusinessTypeEnum_25", "fi-bcm-common", new Object[0]);

		case "13":
			return ResManager.loadKDString("过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。", "BusinessTypeEnum_31",
					"fi-bcm-common", new Object[0]);

		case "14":
			return ResManager.loadKDString("过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。",
					"BusinessTypeEnum_30", "fi-bcm-common", new Object[0]);
		case "15":
			return ResManager.loadKDString("过程成员为“比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整。",
					"BusinessTypeEnum_29", "fi-bcm-common", new Object[0]);

		// Returns the raw constructor literal for an index with no case above.
		default:
			return description;
		}
	}

	public static BusinessTypeEnum indexOf(String index) {
		// Linear scan: indexOf("12") gives ADJUSTOFFSETLEVEL, and an unknown code such as "16"
		// gives null, which callers must check.
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (StringUtils.equals(index, type.getIndex())) {
				return type;
			}
		}

		return null;
	}

	/**
	 * 通过流程成员编码搜索业务类型名称
	 */
	public static String searchNameByProcessNumber(String processNumber) {
		// Maps a process code to the name field, e.g. "EJE" gives "ADJUSTOFFSETLEVEL"; null when
		// no constant carries the code.
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (StringUtils.equals(processNumber, type.getProcessNumber())) {
				return type.getName();
			}
		}

		return null;
	}

	/**
	 * 通过流程成员编码搜索业务类型显示文本
	 */
	public static String searchTextByProcessNumber(String processNumber) {
		// Same scan as above, but returns getText() resolved at call time, e.g. "CS" yields the
		// text under key BusinessTypeEnum_6.
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (StringUtils.equals(processNumber, type.getProcessNumber())) {
				return type.getText();
			}
		}

		return null;
	}

	public static BusinessTypeEnum searchByName(String name) {
		// Matches the name field, not the constant identifier. The two differ for
		// RPTADJUSTSELFLEVEL ("RPTADJUSTSELF"), EADJ ("ERAdj") and RADJ ("RAdj"), so
		// searchByName("EADJ") returns null.
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (StringUtils.equals(name, type.getName())) {
				return type;
			}
		}

		return null;
	}

	public static BusinessTypeEnum searchByText(String text) {
		// Compares against getText(), which is resolved on each call, so a text captured earlier
		// matches only while the lookup still returns the same string.
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (StringUtils.equals(text, type.getText())) {
				return type;
			}
		}

		return null;
	}

	/**
	 * These helpers are static so enum constant arguments can call them during initialization.
	 * getText calls the same helpers, so the constructor and getText use identical keys.
	 */
	private static String getRPTADJUSTSELFLEVELText() {
		return ResManager.loadKDString("个别报表调整", "BusinessTypeEnum_0", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTSELFLEVELText() {
		return ResManager.loadKDString("DADJ合并单元调整", "BusinessTypeEnum_2", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTSUBLEVELText() {
		return ResManager.loadKDString("ADJ合并调整", "BusinessTypeEnum_4", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTCROSSLEVELText() {
		return ResManager.loadKDString("CS合并报表", "BusinessTypeEnum_6", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETSELFLEVELText() {
		return ResManager.loadKDString("DEJE合并单元抵销", "BusinessTypeEnum_8", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETEICAText() {
		return ResManager.loadKDString("EICA往来类抵销", "BusinessTypeEnum_10", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETEITText() {
		return ResManager.loadKDString("EIT交易类抵销", "BusinessTypeEnum_12", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETECFText() {
		return ResManager.loadKDString("ECF现金流量类抵销", "BusinessTypeEnum_14", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETEOEText() {
		return ResManager.loadKDString("EOE投资类抵销", "BusinessTypeEnum_16", "fi-bcm-common", new Object[0]);
	}

	private static String getOFFSETEOtherText() {
		return ResManager.loadKDString("EOther其他类抵销", "BusinessTypeEnum_18", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTCONTRIBUTIONLEVEL() {
		return ResManager.loadKDString("CCADJ合并贡献调整", "BusinessTypeEnum_22", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTLAYERLEVEL() {
		return ResManager.loadKDString("CADJ比例合并调整", "BusinessTypeEnum_23", "fi-bcm-common", new Object[0]);
	}

	private static String getADJUSTOFFSETLEVEL() {
		return ResManager.loadKDString("EJE抵销", "BusinessTypeEnum_33", "fi-bcm-common", new Object[0]);
	}

	private static String getRADJText() {
		return ResManager.loadKDString("RAdj报表调整", "BusinessTypeEnum_28", "fi-bcm-common", new Object[0]);
	}

	private static String getERADJText() {
		return ResManager.loadKDString("ERAdj报表调整-本币", "BusinessTypeEnum_26", "fi-bcm-common", new Object[0]);
	}

	private static String getPADJText() {
		return ResManager.loadKDString("PADJ比例合并调整", "BusinessTypeEnum_27", "fi-bcm-common", new Object[0]);
	}

	/**
	 * 根据索引获取业务类型名称，未匹配的索引对应空字符串
	 */
	public static String[] getAllMapNumber(String... strs) {
		// The result has the input's length and order; a call with no arguments returns an empty
		// array.
		String[] numbers = new String[strs.length];
		for (int i = 0; i < strs.length; i++) {
			BusinessTypeEnum businessTypeEnum = indexOf(strs[i]);
			// Unknown codes become "" rather than null, e.g. getAllMapNumber("3", "99") returns
			// {"ADJUSTCROSSLEVEL", ""}.
			numbers[i] = businessTypeEnum == null ? "" : businessTypeEnum.getName();
		}

		return numbers;
	}

}

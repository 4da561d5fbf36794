/*
 * Defines the child options of configuration entries. Each constant holds a parent configuration
 * number such as "CM005", a business-type value, a config flag and three localizable texts: preset
 * name, display name and description. Constants that share a number form one group. The two static
 * lookups walk values() in declaration order, either to return a whole group or to pick one member
 * by number plus business-type value. Texts are kept as MultiLangEnumBridge objects, and each
 * getter resolves its bridge through loadKDString when it is called.
 */
package kd.fi.bcm.common.enums.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;

public enum ChildConfigEnum {
	/**
	 * Sole member of group CM014; like the CM003 group, its config flag is false.
	 */
	ISSTRINGCHECK("CM014",new MultiLangEnumBridge("是否忽略单元格中错误公式","ChildConfigEnum_1","fi-bcm-common"),
		new MultiLangEnumBridge("是否忽略单元格中错误公式","ChildConfigEnum_1","fi-bcm-common"),
		new MultiLangEnumBridge("参数为“是”时，返回正确公式计算的结果，在采集日志中显示提取数失败和错误的公式；参数为“否”时，不返回值。","ChildConfigEnum_3","fi-bcm-common"),"isstringcheck",false),
	/**
	 * First of eight CM005 entries, all with config true; its business-type value is "ERAdj", not
	 * the constant name, so lookups by value must pass that string.
	 */
	EADJ("CM005",new MultiLangEnumBridge("ERAdj报表调整-本币","ChildConfigEnum_4","fi-bcm-common"),
		new MultiLangEnumBridge("ERAdj报表调整-本币","ChildConfigEnum_4","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。","ChildConfigEnum_6","fi-bcm-common"),"ERAdj",true),
	RADJ("CM005",new MultiLangEnumBridge("RAdj报表调整","ChildConfigEnum_7","fi-bcm-common"),
		new MultiLangEnumBridge("RAdj报表调整","ChildConfigEnum_7","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。","ChildConfigEnum_9","fi-bcm-common"),"RAdj",true),
	ADJUSTSUBLEVEL("CM005",new MultiLangEnumBridge("ADJ合并调整","ChildConfigEnum_10","fi-bcm-common"),
		new MultiLangEnumBridge("ADJ合并调整","ChildConfigEnum_10","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“ADJ合并调整”，在已选合并节点层面，对其所属个体公司进行调整。","ChildConfigEnum_12","fi-bcm-common"),"ADJUSTSUBLEVEL",true),
	ADJUSTLAYERLEVEL("CM005",new MultiLangEnumBridge("CADJ比例合并调整","ChildConfigEnum_13","fi-bcm-common"),
		new MultiLangEnumBridge("CADJ比例合并调整","ChildConfigEnum_13","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。","ChildConfigEnum_15","fi-bcm-common"),"ADJUSTLAYERLEVEL",true),
	ADJUSTOFFSETLEVEL("CM005",new MultiLangEnumBridge("EJE抵销","ChildConfigEnum_16","fi-bcm-common"),
		new MultiLangEnumBridge("EJE抵销","ChildConfigEnum_16","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。","ChildConfigEnum_18","fi-bcm-common"),"ADJUSTOFFSETLEVEL",true),
	ADJUSTCONTRIBUTIONLEVEL("CM005",new MultiLangEnumBridge("CCADJ合并贡献调整","ChildConfigEnum_19","fi-bcm-common"),
		new MultiLangEnumBridge("CCADJ合并贡献调整","ChildConfigEnum_19","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。","ChildConfigEnum_21","fi-bcm-common"),"ADJUSTCONTRIBUTIONLEVEL",true),
	ADJUSTSELFLEVEL("CM005",new MultiLangEnumBridge("DADJ合并单元调整","ChildConfigEnum_22","fi-bcm-common"),
		new MultiLangEnumBridge("DADJ合并单元调整","ChildConfigEnum_22","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。","ChildConfigEnum_24","fi-bcm-common"),"ADJUSTSELFLEVEL",true),
	OFFSETSELFLEVEL("CM005",new MultiLangEnumBridge("DEJE合并单元抵销","ChildConfigEnum_25","fi-bcm-common"),
		new MultiLangEnumBridge("DEJE合并单元抵销","ChildConfigEnum_25","fi-bcm-common"),
		new MultiLangEnumBridge("过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。","ChildConfigEnum_27","fi-bcm-common"),"OFFSETSELFLEVEL",true),
	/**
	 * Start of the CM003 group of three entries, all with config false.
	 */
	CHECKAUTOCREATE("CM003",new MultiLangEnumBridge("是否允许修改对账自动分录","ChildConfigEnum_28","fi-bcm-common"),
		new MultiLangEnumBridge("","","fi-bcm-common"),
		new MultiLangEnumBridge("参数为“是”时，对账生成的自动分录允许打回并修改，为“否”时不允许","ChildConfigEnum_29","fi-bcm-common"),"CHECKAUTOCREATE",false),
	INVAUTOCREATE("CM003",new MultiLangEnumBridge("是否允许修改权益自动分录","ChildConfigEnum_30","fi-bcm-common"),
		new MultiLangEnumBridge("","","fi-bcm-common"),
		new MultiLangEnumBridge("参数为“是”时，权益生成的自动分录允许打回并修改，为“否”时不允许","ChildConfigEnum_31","fi-bcm-common"),"INVAUTOCREATE",false),

	INTEGRATIONAUTOCREATE("CM003",new MultiLangEnumBridge("是否允许修改集成自动分录","ChildConfigEnum_28","fi-bcm-common"),
		new MultiLangEnumBridge("","","fi-bcm-common"),
		new MultiLangEnumBridge("参数为“是”时，集成生成的自动分录允许打回并修改，为“否”时不允许","ChildConfigEnum_29","fi-bcm-common"),"INTEGRATIONAUTOCREATE",false),
	/**
	 * CM049 group of two; the business-type values end in TYPE, so
	 * getSingleValueByConfigNumber("CM049", "BASECONVERT") matches nothing.
	 */
	BASECONVERT("CM049",new MultiLangEnumBridge("折算设置功能","ChildConfigEnum_34","fi-bcm-common"),
			new MultiLangEnumBridge("","","fi-bcm-common"),
			new MultiLangEnumBridge("参数为“是”时，系统执行折算设置功能，为“否“时，不执行折算设置功能","ChildConfigEnum_35","fi-bcm-common"),"BASECONVERTTYPE",true),
	DIFFCONVERT("CM049",new MultiLangEnumBridge("折算差设置功能","ChildConfigEnum_36","fi-bcm-common"),
			new MultiLangEnumBridge("","","fi-bcm-common"),
			new MultiLangEnumBridge("参数为“是”时，系统执行折算差设置功能，为“否“时，不执行折算差设置功能","ChildConfigEnum_37","fi-bcm-common"),"DIFFCONVERTTYPE",true)

	;

	/**
	 * Parent number shared by a group; getValuesByConfigNumber filters on it.
	 */
	private String confignumber;
	private String presetname;
	private String showname;
	private String entrydescription;
	/**
	 * Tells members of one group apart and is the second key in getSingleValueByConfigNumber.
	 */
	private String businesstypevalue;
	private boolean config = false;
	private MultiLangEnumBridge configPresetName;
	private MultiLangEnumBridge configShowName;
	private MultiLangEnumBridge configEntryDescription;

	/**
	 * Every constant uses this constructor; it sets only the three bridges, which are the fields
	 * the text getters read.
	 */
	ChildConfigEnum(String confignumber, MultiLangEnumBridge configPresetName, MultiLangEnumBridge configShowName, MultiLangEnumBridge configEntryDescription, String businesstypevalue, boolean config) {
		this.confignumber = confignumber;
		this.configPresetName=configPresetName;
		this.configShowName=configShowName;
		this.configEntryDescription=configEntryDescription;
		this.businesstypevalue = businesstypevalue;
		this.config = config;
	}

	ChildConfigEnum(String confignumber, String presetname, String showname, String entrydescription, String businesstypevalue, boolean config) {
		this.confignumber = confignumber;
		this.presetname = presetname;
		this.showname = showname;
		this.entrydescription = entrydescription;
		this.businesstypevalue = businesstypevalue;
		this.config = config;
	}

	public String getConfignumber() {
		return confignumber;
	}

	/**
	 * getPresetname and getConfigPresetName read the same bridge, as do the show-name and
	 * description pairs, so each pair returns the same text.
	 */
	public String getPresetname() {
		return configPresetName.loadKDString();
	}

	public String getShowname() {
		return configShowName.loadKDString();
	}

	public String getEntrydescription() {
		return configEntryDescription.loadKDString();
	}

	public String getConfigPresetName(){
		return configPresetName.loadKDString();
	}
	public String getConfigShowName(){
		return configShowName.loadKDString();
	}
	public String getConfigEntryDescription(){
		return configEntryDescription.loadKDString();
	}

	public String getBusinesstypevalue() {
		return businesstypevalue;
	}

	/**
	 * True for the CM005 and CM049 constants, false for the CM014 and CM003 ones.
	 */
	public boolean isConfig() {
		return config;
	}

	/**
	 * Keeps declaration order and returns an empty list when no constant has the number; for
	 * example, "CM049" yields [BASECONVERT, DIFFCONVERT], and "CM005" yields the eight entries
	 * from EADJ to OFFSETSELFLEVEL.
	 */
	public static List<ChildConfigEnum> getValuesByConfigNumber(String confignumber) {
		return Arrays.stream(values()).filter(childConfigEnum ->
				StringUtils.equals(confignumber, childConfigEnum.getConfignumber())).collect(Collectors.toList());
	}

	/**
	 * Both keys must match, and childrennumber is compared with the business-type value, so
	 * ("CM005", "RAdj") returns RADJ. When nothing matches, Optional.get() throws
	 * NoSuchElementException instead of returning null, so callers must pass a pair that exists.
	 */
	public static ChildConfigEnum getSingleValueByConfigNumber(String confignumber, String childrennumber) {
		return Arrays.stream(values()).filter(childConfigEnum ->
				StringUtils.equals(confignumber, childConfigEnum.getConfignumber())
						&&
						StringUtils.equals(childrennumber, childConfigEnum.getBusinesstypevalue())).findFirst().get();
	}
}

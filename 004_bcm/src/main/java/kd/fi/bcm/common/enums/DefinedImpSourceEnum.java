/*
 * Enumerates the base-data sources offered for custom import and export. Each constant pairs a
 * multilingual name and a string index with the entity number to read from. Material, customer,
 * supplier and auxiliary data also carry a group entity number and the property "group"; the other
 * sources leave both blank. Sources can be found by index through getDefinedSourceEnum or by
 * entity number through getEnumByEntityNum. isOrgFilter reports true for a fixed set of four
 * entity numbers.
 */
package kd.fi.bcm.common.enums;

/**
 * 自定义导入导出来源
 *
 */
public enum DefinedImpSourceEnum {

	material(new MultiLangEnumBridge("物料", "DefinedImpSourceEnum_0", "fi-bcm-common"), "0","bd_material","bd_materialgroup","group"),
	bizpartner(new MultiLangEnumBridge("商务伙伴", "DefinedImpSourceEnum_1", "fi-bcm-common"), "1","bd_bizpartner","",""),
	customer(new MultiLangEnumBridge("客户", "DefinedImpSourceEnum_2", "fi-bcm-common"), "2","bd_customer","bd_customergroup","group"),
	supplier(new MultiLangEnumBridge("供应商", "DefinedImpSourceEnum_3", "fi-bcm-common"), "3","bd_supplier","bd_suppliergroup","group"),
	finorg(new MultiLangEnumBridge("金融机构", "DefinedImpSourceEnum_4", "fi-bcm-common"), "4","bd_finorginfo","",""),
	bebank(new MultiLangEnumBridge("行名行号", "DefinedImpSourceEnum_5", "fi-bcm-common"), "5","bd_bebank","",""),
	settlementtype(new MultiLangEnumBridge("结算方式", "DefinedImpSourceEnum_6", "fi-bcm-common"), "6","bd_settlementtype","",""),
	country(new MultiLangEnumBridge("国家", "DefinedImpSourceEnum_7", "fi-bcm-common"), "7","bd_country","",""),
	admindivision(new MultiLangEnumBridge("行政区划", "DefinedImpSourceEnum_8", "fi-bcm-common"), "8","bd_admindivision","",""),
	currency(new MultiLangEnumBridge("币别", "DefinedImpSourceEnum_9", "fi-bcm-common"), "9","bd_currency","",""),
	exchangeRate(new MultiLangEnumBridge("汇率", "DefinedImpSourceEnum_10", "fi-bcm-common"), "10","bd_exratetable","",""),
	project(new MultiLangEnumBridge("项目", "DefinedImpSourceEnum_11", "fi-bcm-common"), "11","bd_project","",""),
	auxiliaryData(new MultiLangEnumBridge("辅助资料", "DefinedImpSourceEnum_12", "fi-bcm-common"), "12","bos_assistantdata_detail","bos_assistantdatagroup","group"),
	unitOfMeasure(new MultiLangEnumBridge("计量单位", "DefinedImpSourceEnum_13", "fi-bcm-common"), "13","bd_measureunits","",""),
	account(new MultiLangEnumBridge("科目", "DefinedImpSourceEnum_14", "fi-bcm-common"), "14","bd_accountview","",""),
	entity(new MultiLangEnumBridge("组织", "DefinedImpSourceEnum_15", "fi-bcm-common"), "15","bos_org","",""),
	staff(new MultiLangEnumBridge("职员", "DefinedImpSourceEnum_16", "fi-bcm-common"), "16","bos_user","",""),
	accountbank(new MultiLangEnumBridge("网银账号", "DefinedImpSourceEnum_17", "fi-bcm-common"), "17","am_accountbank","","");



	private String name;
    private MultiLangEnumBridge bridge;
    private String index;
    private String entityNum;
    /**
     * Empty string rather than null when the source has no grouping, as for bizpartner or
     * currency; groupPropertiesNum follows the same rule.
     */
    private String groupEntityNum;
    private String groupPropertiesNum;

    DefinedImpSourceEnum(MultiLangEnumBridge bridge, String index,String entityNum,String groupEntityNum,String groupPropertiesNum) {
        this.bridge = bridge;
        this.index = index;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
        this.groupPropertiesNum = groupPropertiesNum;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    public String getGroupEntityNum() {
		return groupEntityNum;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public String getGroupPropertiesNum() {
		return groupPropertiesNum;
	}

	/**
	 * Covers indexes "0" to "17". Any other input falls back to
	 * customer, and a null index throws NullPointerException in the switch.
	 */
	public static DefinedImpSourceEnum getDefinedSourceEnum(String index){
		// The switch compares strings exactly, so "03" does not match "3" and reaches the customer
		// fallback.
		switch(index){
		case "0":return material;
		case "1":return bizpartner;
		case "2":return customer;
		case "3":return supplier;
		case "4":return finorg;
		case "5":return bebank;
		case "6":return settlementtype;
		case "7":return country;
		case "8":return admindivision;
		case "9":return currency;
		case "10":return exchangeRate;
		case "11":return project;
		case "12":return auxiliaryData;
		case "13":return unitOfMeasure;
		case "14":return account;
		case "15":return entity;
		case "16":return staff;
		case "17":return accountbank;
		}
		return customer;
	}

	public static boolean isOrgFilter(String source) {
		// Matches the entity numbers of material, customer and supplier, plus "bd_finorg_tree",
		// which is not the entityNum of any constant (finorg uses "bd_finorginfo"). A null source
		// returns false because equals is called on the known values.
		if (DefinedImpSourceEnum.material.getEntityNum().equals(source)
				|| DefinedImpSourceEnum.customer.getEntityNum().equals(source)
				|| DefinedImpSourceEnum.supplier.getEntityNum().equals(source)
				|| "bd_finorg_tree".equals(source)) {
			return true;
		}
		return false;
	}

	public static DefinedImpSourceEnum getEnumByEntityNum(String entityNum) {
		DefinedImpSourceEnum[] sources = values();
		for (DefinedImpSourceEnum t : sources) {
			// Exact, case-sensitive comparison. Entity numbers are distinct across the constants,
			// so at most one can match, and an unknown or null entityNum falls through to null.
			if (t.getEntityNum().equals(entityNum)) {
				return t;
			}
		}
		return null;
	}

}

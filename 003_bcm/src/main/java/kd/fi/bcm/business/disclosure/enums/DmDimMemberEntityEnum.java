/*
 * Maps each dimension of two member-tree families, one prefixed epm_ and one bcm_, to a dimension
 * number, a pair of member-tree entity numbers and a multilingual label. The two static lookups
 * scan all constants in declaration order and translate an entity number from one column to the
 * other. They match case-insensitively and return null when nothing matches. In every constant the
 * two entity numbers are identical, so either lookup returns the stored lower-case spelling of its
 * input rather than a different entity.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DmDimMemberEntityEnum {
	/**
	 * Dimension numbers repeat across the two families (EPM_ENTITY and BCM_ENTITY both carry
	 * "Entity"), so the number alone does not identify a constant; the entity numbers do, since
	 * each one is unique in this enum.
	 */
	EPM_ENTITY("Entity","epm_entitymembertree","epm_entitymembertree",new MultiLangEnumBridge("组织","DmDimMemberEntityEnum_1","fi-bcm-business")),
	EPM_ACCOUNT("Account","epm_accountmembertree","epm_accountmembertree",new MultiLangEnumBridge("科目","DmDimMemberEntityEnum_2","fi-bcm-business")),
	EPM_SCENARIO("Scenario","epm_scenemembertree","epm_scenemembertree",new MultiLangEnumBridge(
			"情景","DmDimMemberEntityEnum_3","fi-bcm-business")),
	EPM_YEAR("Year","epm_yearmembertree","epm_yearmembertree",new MultiLangEnumBridge(
			"财年","DmDimMemberEntityEnum_4","fi-bcm-business")),
	EPM_PROCESS("Process","epm_processmembertree","epm_processmembertree",new MultiLangEnumBridge(
			"过程","DmDimMemberEntityEnum_5","fi-bcm-business")),
	EPM_PERIOD("Period","epm_periodmembertree","epm_periodmembertree",new MultiLangEnumBridge(
			"期间","DmDimMemberEntityEnum_6","fi-bcm-business")),
	EPM_BPERIOD("BudgetPeriod","epm_bperiodmembertree","epm_bperiodmembertree",new MultiLangEnumBridge("预算期间","DmDimMemberEntityEnum_7","fi-bcm-business")),
	EPM_VERSION("Version","epm_versionmembertree","epm_versionmembertree",new MultiLangEnumBridge("版本","DmDimMemberEntityEnum_8","fi-bcm-business")),
	EPM_CURRENCY("Currency","epm_currencymembertree","epm_currencymembertree",new MultiLangEnumBridge("币别","DmDimMemberEntityEnum_9","fi-bcm-business")),
	EPM_AUDITTRIAL("AuditTrial","epm_audittrialmembertree","epm_audittrialmembertree",new MultiLangEnumBridge("线索","DmDimMemberEntityEnum_10","fi-bcm-business")),
	EPM_CHANGETYPE("ChangeType","epm_changetypemembertree","epm_changetypemembertree",new MultiLangEnumBridge("变动类型","DmDimMemberEntityEnum_11","fi-bcm-business")),
	EPM_INTERCOMPANY("InternalCompany","epm_icmembertree","epm_icmembertree",new MultiLangEnumBridge("往来组织","DmDimMemberEntityEnum_12","fi-bcm-business")),
	EPM_DATATYPE("DataType","epm_datatypemembertree","epm_datatypemembertree",new MultiLangEnumBridge("数据类型","DmDimMemberEntityEnum_13","fi-bcm-business")),
	EPM_METRIC("Metric","epm_metricmembertree","epm_metricmembertree",new MultiLangEnumBridge("度量","DmDimMemberEntityEnum_14","fi-bcm-business")),
	EPM_USERDEFINED("UserDefined","epm_userdefinedmembertree","epm_userdefinedmembertree",new MultiLangEnumBridge("自定义","DmDimMemberEntityEnum_15","fi-bcm-business")),
	
	
	/**
	 * The bcm_ constants reuse the epm_ label keys where the label matches and use their own keys
	 * (_16 to _19) for audit trail, my company, multi-GAAP and data sort; note the bcm year tree
	 * is bcm_fymembertree, not a year-named tree.
	 */
	BCM_ENTITY("Entity","bcm_entitymembertree","bcm_entitymembertree",new MultiLangEnumBridge("组织","DmDimMemberEntityEnum_1","fi-bcm-business")),
	BCM_ACCOUNT("Account","bcm_accountmembertree","bcm_accountmembertree",new MultiLangEnumBridge("科目","DmDimMemberEntityEnum_2","fi-bcm-business")),
	BCM_SCENARIO("Scenario","bcm_scenemembertree","bcm_scenemembertree",new MultiLangEnumBridge(
			"情景","DmDimMemberEntityEnum_3","fi-bcm-business")),
	BCM_YEAR("Year","bcm_fymembertree","bcm_fymembertree",new MultiLangEnumBridge(
			"财年","DmDimMemberEntityEnum_4","fi-bcm-business")),
	BCM_PERIOD("Period","bcm_periodmembertree","bcm_periodmembertree",new MultiLangEnumBridge(
			"期间","DmDimMemberEntityEnum_6","fi-bcm-business")),
	BCM_PROCESS("Process","bcm_processmembertree","bcm_processmembertree",new MultiLangEnumBridge(
			"过程","DmDimMemberEntityEnum_5","fi-bcm-business")),
	BCM_CURRENCY("Currency","bcm_currencymembertree","bcm_currencymembertree",new MultiLangEnumBridge("币别","DmDimMemberEntityEnum_9","fi-bcm-business")),
	BCM_AUDITTRIAL("AuditTrial","bcm_audittrialmembertree","bcm_audittrialmembertree",new MultiLangEnumBridge("审计线索","DmDimMemberEntityEnum_16","fi-bcm-business")),
	BCM_CHANGETYPE("ChangeType","bcm_changetypemembertree","bcm_changetypemembertree",new MultiLangEnumBridge("变动类型","DmDimMemberEntityEnum_11","fi-bcm-business")),
	BCM_MYCOMPANY("MyCompany","bcm_mycompanymembertree","bcm_mycompanymembertree",new MultiLangEnumBridge("我方组织","DmDimMemberEntityEnum_17","fi-bcm-business")),
	BCM_INTERCOMPANY("InternalCompany","bcm_icmembertree","bcm_icmembertree",new MultiLangEnumBridge("往来组织","DmDimMemberEntityEnum_12","fi-bcm-business")),
	BCM_MULTIGAAP("MultiGAAP","bcm_rulemembertree","bcm_rulemembertree",new MultiLangEnumBridge("多准则","DmDimMemberEntityEnum_18","fi-bcm-business")),
	BCM_DATATYPE("DataSort","bcm_datasortmembertree","bcm_datasortmembertree",new MultiLangEnumBridge("数据分类","DmDimMemberEntityEnum_19","fi-bcm-business")),
	BCM_USERDEFINED("UserDefined","bcm_userdefinedmembertree","bcm_userdefinedmembertree",new MultiLangEnumBridge("自定义","DmDimMemberEntityEnum_15","fi-bcm-business")),
	;
	private  String number;
	private  String ori_entityNum;
	private  String  new_entityNum;
	private MultiLangEnumBridge name;

	DmDimMemberEntityEnum(String number, String ori_entityNum, String  new_entityNum, MultiLangEnumBridge name){
		this.number=number;
		this.ori_entityNum=ori_entityNum;
		this.new_entityNum=  new_entityNum;
		this.name=name;
	}

	/**
	 * Returns new_entityNum of the first constant whose ori_entityNum equals the argument ignoring
	 * case, so "BCM_FYMEMBERTREE" gives "bcm_fymembertree". A null argument never matches because
	 * equalsIgnoreCase(null) is false, so it yields null just like an unknown number.
	 */
	public static  String getNewEntityNum(String oriEntityNum){
		for (DmDimMemberEntityEnum value : DmDimMemberEntityEnum.values()) {
			if (value.ori_entityNum.equalsIgnoreCase(oriEntityNum)){
				return  value.new_entityNum;
			}
		}
		return  null;
	}

	public String getNumber() {
		return number;
	}
	/**
	 * Mirror of getNewEntityNum in the other direction, with the same case-insensitive match and
	 * the same null result for unknown or null input.
	 */
	public static  String getOldEntityNum(String newEntityNum){
		for (DmDimMemberEntityEnum value : DmDimMemberEntityEnum.values()) {
			if (value.new_entityNum.equalsIgnoreCase(newEntityNum)){
				return  value.ori_entityNum;
			}
		}
		return  null;
	}
}

/*
 * Each constant pairs a sign, either "all"/"all2" or a dimension member-tree form key, with an
 * ordered array of property keys used when member info is edited in bulk. getEnumBySign turns a
 * sign back into its constant. getShowlist then gives the keys in the order they are to appear.
 */
package kd.fi.bcm.common.enums;

/**
 * 批量修改维度属性的显示和顺序
 *
 */
public enum DimMemberInfoUpdatePropertyEnum {
	/**
	 * ALL2 is ALL with "description" added as the last key. Every list starts with number, name,
	 * aggoprt and storagetype, except that ALL and ALL2 put memberid between name and aggoprt.
	 */
	ALL("all", new String[]{ "number", "name", "memberid", "aggoprt", "storagetype", "currency", "isinnerorg", "isouterorg", "owner",
			"executor", "accounttype", "dimentryentity", "drcrdirect1" }),
	ALL2("all2", new String[]{ "number", "name", "memberid", "aggoprt", "storagetype", "currency", "isinnerorg", "isouterorg", "owner",
			"executor", "accounttype", "dimentryentity", "drcrdirect1","description" }),
	/**
	 * Only the entity and account trees add keys beyond the four shared ones: currency, owner and
	 * executor for entities, and accounttype and drcrdirect1 for accounts.
	 */
	ENTITY("bcm_entitymembertree", new String[]{"number","name","aggoprt","storagetype","currency","owner","executor"}),
	ACCOUNT("bcm_accountmembertree", new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect1"}),
	YEAR("bcm_fymembertree", new String[]{"number","name","aggoprt","storagetype"}),
	PERIOD("bcm_periodmembertree", new String[]{"number","name","aggoprt","storagetype"}),
	VERSION("bcm_eb_versionmembertree", new String[]{"number","name","aggoprt","storagetype"}),
	CURRENCY("bcm_currencymembertree", new String[]{"number","name","aggoprt","storagetype"}),
	AUDITTRIAL("bcm_audittrialmembertree", new String[]{"number","name","aggoprt","storagetype"}),
	CHANGETYPE("bcm_changetypemembertree", new String[]{"number","name","aggoprt","storagetype"}),
	SCENARIO("bcm_scenemembertree",new String[]{"number","name","aggoprt","storagetype"}),
	DATATYPE("eb_datetypemembertree",new String[]{"number","name","aggoprt","storagetype"}),
	PROCESS("bcm_processmembertree",new String[]{"number","name","aggoprt","storagetype"}),
	INTERCOMPANY("bcm_icmembertree",new String[]{"number","name","aggoprt","storagetype"}),
	DATASORT("bcm_datasortmembertree",new String[]{"number","name","aggoprt","storagetype"}),
	MULTIGAAP("bcm_rulemembertree",new String[]{"number","name","aggoprt","storagetype"}),
	MYCOMPANY("bcm_mycompanymembertree",new String[]{"number","name","aggoprt","storagetype"}),
	USERDEFINED("bcm_userdefinedmembertree",new String[]{"number","name","aggoprt","storagetype"}),;

	private String sign;
	/**
	 * getShowlist returns this array itself, so a write through the returned array shows up for
	 * every later caller of the same constant.
	 */
	private String[] showlist;

	private DimMemberInfoUpdatePropertyEnum(String sign, String[] showlist) {
		this.sign = sign;
		this.showlist = showlist;
	}

	public String getSign() {
		return sign;
	}

	public String[] getShowlist() {
		return showlist;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose sign equals the
	 * argument exactly. A null or unknown sign throws a RuntimeException whose message carries the
	 * sign.
	 */
	public static DimMemberInfoUpdatePropertyEnum getEnumBySign(String sign) {
		for (DimMemberInfoUpdatePropertyEnum d : values()) {
			if (d.getSign().equals(sign)) {
				return d;
			}
		}
		throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
	}
}

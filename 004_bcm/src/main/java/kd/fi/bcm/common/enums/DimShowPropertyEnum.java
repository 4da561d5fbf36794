/*
 * Maps a dimension member-tree form key to the ordered property keys shown for its members, with
 * ALL as a wide list under sign "all". Two signs are shared: the scenario and account trees each
 * have a second constant, which getEnumBySign picks by appId rather than by sign. Callers read the
 * chosen constant's array through getShowlist.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度属性的显示和顺序
 *
 */
public enum DimShowPropertyEnum {
	ALL("all", new String[]{ "number", "name", "effdate", "expdate", "aggoprt", "storagetype", "currency", "ctrlorg",
			"isinnerorg", "accounttype", "drcrdirect", "datatype", "enablehisrec", "dchangetype", "dproperty",
			"changeway", "memberid", "modifier", "modifytime", "bizchangetype", "bizeffdate", "showdproperty",
			"vtype", "versiontype","dimensionrang", "description", "drcrdirect1"}),
	ENTITY("bcm_entitymembertree", new String[]{"number","name","aggoprt","storagetype","currency","ctrlorg","isinnerorg","bizchangetype",
			"bizeffdate","modifier","modifytime","showdproperty"}),
	ACCOUNT("bcm_accountmembertree", new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect","datatype","modifier",
			"modifytime","showdproperty"}),
	/**
	 * ACCOUNT01 repeats ACCOUNT's sign and swaps drcrdirect for drcrdirect1. A scan by sign always
	 * stops at ACCOUNT first, so only the appId branch returns ACCOUNT01.
	 */
	ACCOUNT01("bcm_accountmembertree", new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect1","datatype","modifier",
			"modifytime","showdproperty"}),
	PERIOD("bcm_periodmembertree", new String[]{"number","name","effdate","expdate","aggoprt","storagetype","modifier","modifytime",
			"showdproperty"}),
	SCENARIO("bcm_scenemembertree",new String[]{"number","name","aggoprt","storagetype","dchangetype","modifier","modifytime","showdproperty"}),
	/**
	 * SCENARIO1 repeats SCENARIO's sign, with enablehisrec in place of dchangetype. Like
	 * ACCOUNT01, it is reached only through the appId branch.
	 */
	SCENARIO1("bcm_scenemembertree",new String[]{"number","name","aggoprt","storagetype","enablehisrec","modifier","modifytime","showdproperty"}),
	YEAR("bcm_fymembertree", new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	PROCESS("bcm_processmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	CURRENCY("bcm_currencymembertree", new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	AUDITTRIAL("bcm_audittrialmembertree", new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	CHANGETYPE("bcm_changetypemembertree", new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	INTERCOMPANY("bcm_icmembertree",new String[]{"number","name","aggoprt","storagetype","description","modifier","modifytime","showdproperty"}),
	MULTIGAAP("bcm_rulemembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	USERDEFINED("bcm_userdefinedmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	VERSION("bcm_eb_versionmembertree", new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty","vtype"}),
	DATASORT("bcm_datasortmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	/**
	 * DATATYPE drops aggoprt, storagetype and showdproperty, and adds versiontype, dimensionrang
	 * and description.
	 */
	DATATYPE("eb_datetypemembertree",new String[]{"number","name","modifier","modifytime","versiontype","dimensionrang","description"}),
	MYCOMPANY("bcm_mycompanymembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	/**
	 * EXTENDS is the only list with the dotted key parent.name. Besides ALL and the account lists,
	 * it is also the only one with datatype.
	 */
	EXTENDS("bcm_structofextend",new String[]{"number","name","parent.name","storagetype","datatype","modifier","modifytime","showdproperty"}),;
	
	private String sign;
	private String[] showlist;

	private DimShowPropertyEnum(String sign, String[] showlist) {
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
	 * Finds the first constant with the exact sign, then swaps it by appId: the scenario tree with
	 * "eb" gives SCENARIO1, the account tree with "eb", "bgbd" or "bgmd" gives ACCOUNT01, and
	 * anything else keeps the match. For example, ("bcm_accountmembertree", "bgmd") gives
	 * ACCOUNT01, while ("bcm_accountmembertree", "bcm") gives ACCOUNT. A null appId just keeps the
	 * match; a null or unknown sign throws a RuntimeException.
	 */
	public static DimShowPropertyEnum getEnumBySign(String sign,String appId) {
		for (DimShowPropertyEnum d : values()) {
			if (d.getSign().equals(sign)) {
				if("bcm_scenemembertree".equals(d.getSign())&&"eb".equals(appId)){
					return DimShowPropertyEnum.SCENARIO1;
				}else if("bcm_accountmembertree".equals(d.getSign())&&("eb".equals(appId)|| "bgbd".equals(appId)|| "bgmd".equals(appId))){
					return ACCOUNT01;
				}
				return d;
			}
		}
		throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
	}
}

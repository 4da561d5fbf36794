/*
 * Lists, per member-tree entity number, the field keys to show for members of that dimension. Each
 * constant pairs a sign, the same entity-number string used in DmDimMemberEntityEnum, with an
 * ordered array of field keys. Callers resolve a constant through getEnumBySign and read its keys
 * with getShowlist. Every bcm_ list ends with showdproperty and no epm_ list contains it, while
 * ALL, under the sign "all", holds a superset of every other list.
 */
package kd.fi.bcm.business.disclosure.enums;

public enum DmDimShowPropertyEnum {
	
	/**
	 * ALL is the only entry whose sign is not an entity number, and its list adds memberid,
	 * dproperty and changeway, which appear in no per-dimension list.
	 */
	ALL("all",new String[]{"number","name","effdate","expdate","aggoprt","storagetype","currency","ctrlorg","isinnerorg","accounttype","drcrdirect","datatype","enablehisrec",
			"dchangetype","dproperty","changeway","memberid","modifier","modifytime","bizchangetype","bizeffdate","showdproperty","vtype","versiontype","dimensionrang","description","drcrdirect1",}),
	ENTITY("bcm_entitymembertree",new String[]{"number","name","aggoprt","storagetype","currency","ctrlorg","isinnerorg","bizchangetype","bizeffdate","modifier","modifytime","showdproperty"}),
	ENTITY1("epm_entitymembertree",new String[]{"number","name","aggoprt","storagetype","currency","isinnerorg","bizchangetype","bizeffdate","modifier","modifytime"}),
	ACCOUNT("bcm_accountmembertree",new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect","datatype","modifier","modifytime","showdproperty"}),
	/**
	 * The epm account list uses drcrdirect1 where the bcm account list uses drcrdirect, so code
	 * that shows both families has to handle both keys.
	 */
	ACCOUNT1("epm_accountmembertree",new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect1","datatype","modifier","modifytime"}),
	PERIOD("bcm_periodmembertree",new String[]{"number","name","effdate","expdate","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	PERIOD1("epm_periodmembertree",new String[]{"number","name","effdate","expdate","aggoprt","storagetype","modifier","modifytime"}),
	BPERIOD("epm_bperiodmembertree",new String[]{"number","name","effdate","expdate","aggoprt","storagetype","modifier","modifytime"}),
	SCENARIO("bcm_scenemembertree",new String[]{"number","name","aggoprt","storagetype","dchangetype","modifier","modifytime","showdproperty"}),
	SCENARIO1("epm_scenemembertree",new String[]{"number","name","aggoprt","storagetype","enablehisrec","modifier","modifytime"}),
	YEAR("bcm_fymembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	YEAR1("epm_yearmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	PROCESS("bcm_processmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	PROCESS1("epm_processmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	CURRENCY("bcm_currencymembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	CURRENCY1("epm_currencymembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	AUDITTRIAL("bcm_audittrialmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	AUDITTRIAL1("epm_audittrialmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	CHANGETYPE("bcm_changetypemembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	CHANGETYPE1("epm_changetypemembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	INTERCOMPANY("bcm_icmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	INTERCOMPANY1("epm_icmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	USERDEFINED("bcm_userdefinedmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	USERDEFINED1("epm_userdefinedmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	MULTIGAAP("bcm_rulemembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	VERSION("epm_versionmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","vtype"}),
	DATASORT("bcm_datasortmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	/**
	 * The epm data-type list is the only one without aggoprt and storagetype, carrying
	 * versiontype, dimensionrang and description instead.
	 */
	DATATYPE("epm_datatypemembertree",new String[]{"number","name","modifier","modifytime","versiontype","dimensionrang","description"}),
	
	MYCOMPANY("bcm_mycompanymembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime","showdproperty"}),
	METRIC("epm_metricmembertree",new String[]{"number","name","aggoprt","storagetype","modifier","modifytime"}),
	;
	private String sign;
	private String[] showlist;
	
	private DmDimShowPropertyEnum(String sign,String[] showlist) {
        this.sign = sign;
        this.showlist=showlist;
    }

    public String getSign() {
        return sign;
    }
    public String[] getShowlist() {
        return showlist;
    }
    /**
     * 根据标识获取枚举，找不到时抛出异常
     *
     * @param sign
     *            标识
     * @param appId
     *            未使用
     * @return DmDimShowPropertyEnum
     */
    public static DmDimShowPropertyEnum getEnumBySign(String sign, String appId) {
        // Matching is exact and case-sensitive, unlike the lookups in DmDimMemberEntityEnum, so
        // "BCM_ENTITYMEMBERTREE" does not find ENTITY; signs are unique, so the first hit is the
        // only one.
        for (DmDimShowPropertyEnum d : values()) {
            if (d.getSign().equals(sign)) {
                return d;
            }
        }
        // A null sign never matches and also ends here, so callers get a RuntimeException rather
        // than null for both unknown and null signs.
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }
}

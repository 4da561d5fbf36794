/*
 * Lists scenario members by number code, each with a display name. getName switches on the number
 * and loads the localized name again on every call, while the name field keeps the text loaded
 * when the constants were created. getMemberByNumber maps a number code back to its constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ScenarioMemberEnum {
    //月报
    MRPT("MRpt",ResManager.loadKDString("月报", "ScenarioMemberEnum_0", "fi-bcm-common")),
    //季报
    QRPT("QRpt",ResManager.loadKDString("季报", "ScenarioMemberEnum_1", "fi-bcm-common")),
    //半年报
    SRPT("SRpt",ResManager.loadKDString("半年报", "ScenarioMemberEnum_2", "fi-bcm-common")),
    //年报
    ARPT("ARpt",ResManager.loadKDString("年报", "ScenarioMemberEnum_3", "fi-bcm-common")),
    //快报
    FRPT("FRpt",ResManager.loadKDString("快报", "ScenarioMemberEnum_4", "fi-bcm-common")),
    //决算
    FA("FA",ResManager.loadKDString("决算", "ScenarioMemberEnum_5", "fi-bcm-common")),
    //日报
    YDRPT("YDRpt",ResManager.loadKDString("日报", "ScenarioMemberEnum_6", "fi-bcm-common"));

    /**
     * Number codes are matched case-sensitively: "MRpt" finds MRPT, but "MRPT" finds nothing.
     */
    public final String number;
    /**
     * Holds the text loaded once when the constants are created; code reading this public field
     * gets that first value, while getName loads it again each time.
     */
    public final String name;

    ScenarioMemberEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Each of the seven numbers has a case, so the final return of name is reached only for a
     * constant added without one.
     */
    public String getName() {
        switch (this.number){
            case "MRpt":
                return getMRPT();
            case "QRpt":
                return getQRPT();
            case "SRpt":
                return getSRPT();
            case "ARpt":
                return getARPT();
            case "FRpt":
                return getFRPT();
            case "FA":
                return getFA();
            case "YDRpt":
                return getYDRPT();
        }
        return name;
    }

    private String getYDRPT() {
        return ResManager.loadKDString("日报", "ScenarioMemberEnum_6", "fi-bcm-common");
    }

    /**
     * The constant's number is the receiver of equals, so a null or unknown number returns null
     * instead of throwing; callers must check the result.
     */
    public static ScenarioMemberEnum getMemberByNumber(String number){
        for(ScenarioMemberEnum member : values()){
            if(member.number.equals(number)){
                return member;
            }
        }
        return null;
    }

    private static String getMRPT() {
        return ResManager.loadKDString("月报", "ScenarioMemberEnum_0", "fi-bcm-common");
    }

    private static String getQRPT() {
        return ResManager.loadKDString("季报", "ScenarioMemberEnum_1", "fi-bcm-common");
    }

    private static String getSRPT() {
        return ResManager.loadKDString("半年报", "ScenarioMemberEnum_2", "fi-bcm-common");
    }

    private static String getARPT() {
        return ResManager.loadKDString("年报", "ScenarioMemberEnum_3", "fi-bcm-common");
    }

    private static String getFRPT() {
        return ResManager.loadKDString("快报", "ScenarioMemberEnum_4", "fi-bcm-common");
    }

    private static String getFA() {
        return ResManager.loadKDString("决算", "ScenarioMemberEnum_5", "fi-bcm-common");
    }
}

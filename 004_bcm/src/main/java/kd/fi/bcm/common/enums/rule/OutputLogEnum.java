/*
 * Log output modes for rule execution, each with a type code, a description from a bridge and an
 * English keyword. Both lookups, by type code or by keyword, fall back to NO_LOG instead of
 * returning null.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @describtion 输出日志
 */
public enum OutputLogEnum {
    NO_LOG("1",new MultiLangEnumBridge("无日志", "OutputLogEnum_0", "fi-bcm-common"),"None"),
    DEBUG_LOG("2",new MultiLangEnumBridge("仅调试输出", "OutputLogEnum_1", "fi-bcm-common"),"debug"),
    ALWAYS_LOG("3",new MultiLangEnumBridge("日志输出", "OutputLogEnum_2", "fi-bcm-common"),"log");

    private String type;
    private MultiLangEnumBridge desc;

    private String engDesc;

   OutputLogEnum(String type,MultiLangEnumBridge desc,String engDesc){
       this.type=type;
       this.desc=desc;
       this.engDesc=engDesc;
    }
    public String getDesc() {
        return desc.loadKDString();
    }
    public static OutputLogEnum getEnumByType(String type){
       for(OutputLogEnum value : OutputLogEnum.values()){
           // getEnumByType("3") gives ALWAYS_LOG; null or "4" gives NO_LOG.
           if(value.type.equals(type)){
               return value;
           }
       }
       return NO_LOG;
    }
    public static OutputLogEnum getEnumByengDesc(String engDesc) {
        for (OutputLogEnum value : OutputLogEnum.values()) {
            // The match is case-sensitive: "debug" gives DEBUG_LOG, while "Debug" falls back to
            // NO_LOG, as does "none", since NO_LOG's keyword is "None".
            if (value.engDesc.equals(engDesc)) {
                return value;
            }
        }
        return NO_LOG;
    }

    public String getEngDesc() {
        return engDesc;
    }

    public String getType() {
        return type;
    }
}

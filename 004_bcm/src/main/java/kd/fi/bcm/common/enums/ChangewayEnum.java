/*
 * Lists change-way categories, each holding a label bridge and a string code. Both static lookups
 * scan values() in declaration order for an exact code match. They differ only in the exception
 * raised when nothing matches.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

/**
 * @desc 变动方式枚举
 */
public enum ChangewayEnum {

    /* 无 */
    NONE(new MultiLangEnumBridge("无","ChangewayEnum_0","fi-bcm-common"),"0"),
    /* 年初调整 */
    EARLYYEARADJUST(new MultiLangEnumBridge("年初调整类","ChangewayEnum_1","fi-bcm-common"),"2"),
    /* 年初结转 */
    EARLYYEARTURN(new MultiLangEnumBridge("年初结转类","ChangewayEnum_2","fi-bcm-common"),"3"),
    /* 期末 */
    End(new MultiLangEnumBridge("期末类","ChangewayEnum_3","fi-bcm-common"),"4"),
    /* 本期 */
    THIS(new MultiLangEnumBridge("本期类","ChangewayEnum_4","fi-bcm-common"),"5"),
    /* 增减变动 */
    CREATE(new MultiLangEnumBridge("增减变动类","ChangewayEnum_5","fi-bcm-common"),"6"),
    /* 折算影响 */
    ACCOUNT(new MultiLangEnumBridge("折算影响类","ChangewayEnum_6","fi-bcm-common"),"7");

    /**
     * The codes skip "1": NONE is "0" and the rest run "2" to "7". Any lookup for "1" therefore
     * throws.
     */
    public final String index;

    private MultiLangEnumBridge bridge;

    ChangewayEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }


    /**
     * Compares each stored code with equals(idx), so a null idx matches nothing and reaches the
     * throw. A miss raises a plain RuntimeException whose message contains idx.
     */
    public static ChangewayEnum getChangewayEnumByIndex(String idx){
        for ( ChangewayEnum e : values()){
            if(e.getOIndex().equals(idx)){
                return e;
            }
        }
        throw new RuntimeException(String.format("not fount ChangewayEnum : %s", idx));

    }

    /**
     * Uses the same scan as getChangewayEnumByIndex. A miss instead raises KDBizException carrying
     * the bridge's description text, so the message does not include idx.
     */
    public static ChangewayEnum getChangewayEnumByIndexkdec(String idx){
        for ( ChangewayEnum e : values()){
            if(e.getOIndex().equals(idx)){
                return e;
            }
        }
        throw new KDBizException(new MultiLangEnumBridge("变动方式设置错误。", "ChangewayEnum_7", "fi-bcm-common").getDescription());

    }

}

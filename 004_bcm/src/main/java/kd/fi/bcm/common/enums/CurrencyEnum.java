/*
 * Fixed currency codes, each holding a label bridge and a public number that is the code string.
 * getName reads the bridge text on each call. No lookup by number is defined here.
 */
package kd.fi.bcm.common.enums;

/**
 * 币别枚举，占用币别编码：Currency\CurrencyNone
 */
public enum CurrencyEnum {

    CURRENCY(new MultiLangEnumBridge("币别","CurrencyEnum_0","fi-bcm-common"), "Currency"),
    CURRENCYNONE(new MultiLangEnumBridge("不区分币别","CurrencyEnum_1","fi-bcm-common"), "CurrencyNone"),
    EC(new MultiLangEnumBridge("默认币","CurrencyEnum_2","fi-bcm-common"), "EC"),
    PC(new MultiLangEnumBridge("折算币","CurrencyEnum_3","fi-bcm-common"), "PC"),
    CNY(new MultiLangEnumBridge("人民币","CurrencyEnum_4","fi-bcm-common"), "CNY"),
    DC(new MultiLangEnumBridge("DC币","CurrencyEnum_5","fi-bcm-common"), "DC"),
    OC(new MultiLangEnumBridge("原币","CurrencyEnum_6","fi-bcm-common"), "OC");

    /**
     * Mixed case for the first two constants ("Currency" and "CurrencyNone"), so it differs from
     * name() there and cannot be swapped for it.
     */
    public final String number;

    private MultiLangEnumBridge bridge;

    CurrencyEnum(MultiLangEnumBridge bridge, String number) {
        this.bridge = bridge;
        this.number = number;
    }


    public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber(){
        return number;
    }

}

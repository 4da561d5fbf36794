/*
 * Maps the stored debit/credit direction code ("0", "1", "2") to an enum constant that carries a
 * localized display name. getDrCRDirectEnum turns a stored code into a constant, getOIndex gives
 * the code back, and isDc tests a raw code without building a constant.
 */
package kd.fi.bcm.common.enums;

/**
 * 借贷方向类型
 * 1.借加贷减
 * 2.借减贷加
 */
public enum DrCRDirectEnum {

    NONE(new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "fi-bcm-common"), "0"),
    BORROW_PLUS_lOAN_MINUS(new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_1", "fi-bcm-common"), "1"),
    BORROW_MINUS_lOAN_PLUS(new MultiLangEnumBridge("借减贷加", "DrCRDirectEnum_2", "fi-bcm-common"), "2");

    public static final String NONE_VAL = "0";
    public static final String BORROW_PLUS_lOAN_MINUS_VAL = "1";
    public static final String BORROW_MINUS_lOAN_PLUS_VAL = "2";


    public final String index;
    private MultiLangEnumBridge bridge;

    DrCRDirectEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * Reads only the first character, so "12" resolves the same as "1". Null, empty or any other
     * leading character gives NONE rather than an exception.
     */
    public static DrCRDirectEnum getDrCRDirectEnum(String value) {
        if (value == null || value.length() == 0)
            return NONE;

        switch (value.charAt(0)) {

            case '1':
                return BORROW_PLUS_lOAN_MINUS;
            case '2':
                return BORROW_MINUS_lOAN_PLUS;
            default:
                return NONE;
        }
    }

    /**
     * Uses an exact string match, so "12" returns false here even though getDrCRDirectEnum maps it
     * to BORROW_PLUS_lOAN_MINUS.
     */
    public static boolean isDc(String drcrdirect) {
        return BORROW_PLUS_lOAN_MINUS_VAL.equals(drcrdirect);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }

}

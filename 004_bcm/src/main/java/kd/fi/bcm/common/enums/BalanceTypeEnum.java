/*
 * Defines three balance kinds with int indexes 1 to 3 and localized names from
 * MultiLangEnumBridge, with lookups from index to constant and from displayed name to index.
 */
package kd.fi.bcm.common.enums;

public enum BalanceTypeEnum {

    BALANCE(new MultiLangEnumBridge("借贷平衡", "BalanceTypeEnum_0", "fi-bcm-common"), 1),
    UNBALANCE(new MultiLangEnumBridge("不平衡", "BalanceTypeEnum_1", "fi-bcm-common"), 2),
    BALANCEWITHORG(new MultiLangEnumBridge("按组织平衡", "BalanceTypeEnum_2", "fi-bcm-common"), 3);

    public final int index;

    private MultiLangEnumBridge multiLangEnumBridge;

    private BalanceTypeEnum(MultiLangEnumBridge multiLangEnumBridge, int index) {
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.index = index;
    }

    public String getName() {
        return multiLangEnumBridge.loadKDString();
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Linear scan of values(); an index outside 1 to 3 returns null, so callers must check for it.
     */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        BalanceTypeEnum[] balanceTypeEnums = BalanceTypeEnum.values();
        for (BalanceTypeEnum balanceTypeEnum :  balanceTypeEnums) {
            if (balanceTypeEnum.index == index) return balanceTypeEnum;
        }
        return null;
    }

    /**
     * Compares against the name loaded on this call, so a match depends on the current language. A
     * null or unknown name returns null, which throws NullPointerException if it is unboxed into
     * an int.
     */
    public static Integer getIndexByName(String name) {
        BalanceTypeEnum[] balanceTypeEnums = BalanceTypeEnum.values();
        for (BalanceTypeEnum balanceTypeEnum :  balanceTypeEnums) {
            if (balanceTypeEnum.getName().equals(name)) return balanceTypeEnum.getIndex();
        }
        return null;
    }

}

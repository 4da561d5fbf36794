/*
 * Lists sort options, each keyed by a name and carrying an orderBy sign: 1 for the ascending
 * options, -1 for the descending ones and 0 for custom.
 */
package kd.fi.bcm.business.faranalysis.enums;

public enum SortEnum {

    NAME_ASC("nameAsc", 1), NAME_DESC("nameDesc", -1), MONEY_ASC("moneyAsc", 1), MONEY_DESC("moneyDesc", -1),custom("custom",0);

    private String name;
    private int orderBy;

    SortEnum(String name, int orderBy) {
        this.name = name;
        this.orderBy = orderBy;
    }

    /**
     * Matches the name exactly and case-sensitively. An unknown or null name returns null, so
     * callers must check the result.
     */
    public static SortEnum getEnumByName(String name) {
        for (SortEnum value : SortEnum.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getOrderBy() {
        return orderBy;
    }
}

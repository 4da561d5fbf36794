/*
 * Maps each card kind to the code stored for it; getType returns that code, for example "2" for
 * MYANALYSIS.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * Kind of a published card, as stored in the card type field: a module or a personal analysis.
 */
public enum CardType {
    MODULE("1"), MYANALYSIS("2");

    private final String type;

    CardType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

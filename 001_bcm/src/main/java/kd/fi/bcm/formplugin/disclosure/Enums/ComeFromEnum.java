/*
 * Source codes stored on a module to record which application created it.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * Where a module was made: "1" disclosure, "2" consolidation report section, "3" analysis.
 */
public enum ComeFromEnum {
    FIDM("1"),
    CM("2"),
    FAR("3");

    private final String type;

    ComeFromEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

/*
 * Maps the import mode codes chosen in the import dialog to enum constants, matching codes without
 * regard to case.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * Import modes of the import dialog: add only, override existing, or override and add.
 */
public enum ImportOperateType {
    NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

    private final String code;

    ImportOperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code gives NEW, so a missing mode falls back to add only.
     */
    public static ImportOperateType of(String code) {
        for (ImportOperateType type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return NEW;
    }
}

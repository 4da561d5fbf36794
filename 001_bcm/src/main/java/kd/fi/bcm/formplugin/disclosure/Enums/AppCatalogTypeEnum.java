/*
 * Maps each application id to the catalog type its module catalogs use, with "fidm" as type "1"
 * and "far" as type "2".
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * Catalog type used by each application: disclosure (fidm) catalogs are type "1", analysis (far) catalogs type "2".
 */
public enum AppCatalogTypeEnum {
    FIDM_CATALOG("fidm", "1"),
    FAR_CATALOG("far", "2");

    private final String appId;
    private final String type;

    AppCatalogTypeEnum(String appId, String type) {
        this.appId = appId;
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public String getType() {
        return type;
    }

    /** The catalog of the application; any other application uses the disclosure catalog. */
    public static AppCatalogTypeEnum getCatalogByAppId(String appId) {
        // Comparing from the constant side makes a null appId fall through to the disclosure
        // catalog instead of throwing.
        return FAR_CATALOG.appId.equals(appId) ? FAR_CATALOG : FIDM_CATALOG;
    }
}

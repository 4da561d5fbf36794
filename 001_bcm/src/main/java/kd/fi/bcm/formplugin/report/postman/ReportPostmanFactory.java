/*
 * Chooses entity or template sorting and builds the postman from the other member keys. It then
 * adds one pair holding the opposite member with report id 0.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.Map;

/**
 * Builds postmen for reports not stored yet (report id 0) from the member ids of the map: keys
 * "entity", "scene", "fyear", "period", "currency", "model" and "tem".
 */
public class ReportPostmanFactory {

    public static AbstractReportPostman getReportPostmanNoReport(boolean isSortByEntity, Map<String, Long> map) {
        Long currency = map.get("currency");
        AbstractReportPostman postman;
        if (isSortByEntity) {
            // The entity constructor takes a primitive currency, so a missing "currency" entry
            // becomes 0 instead of failing on unboxing.
            postman = new ReportPostmanByEntity(map.get("entity"), map.get("scene"), map.get("fyear"), map.get("period"),
                    currency == null ? 0L : currency, map.get("model"));
            postman.addPair(map.get("tem"), 0L);
        } else {
            // The template form takes currency as an Object, so a missing entry stays null here.
            postman = new ByTemplate(map.get("tem"), map.get("scene"), map.get("fyear"), map.get("period"), currency, map.get("model"));
            postman.addPair(map.get("entity"), 0L);
        }
        return postman;
    }

    /**
     * Private subclass that this factory uses for template sorting.
     */
    private static class ByTemplate extends AbstractReportPostman {
        private static final long serialVersionUID = 1L;

        ByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
            super(TabSort.TEMPLATE, templatePK, scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        }
    }
}

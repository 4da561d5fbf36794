/*
 * Chooses the dimension mapping strategy for a mapping-type code from a static table built once at
 * class load.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

public class DimMappingTypeStrategyFactory {

    /**
     * Keys "1" to "6" and the empty string each map to one shared instance, returned on every
     * matching call.
     */
    private static final Map<String, DimMappingTypeStrategy> stratetys = new HashMap<String, DimMappingTypeStrategy>() {

        private static final long serialVersionUID = 1L;

        {
            put("1", new OneMapping());
            put("2", new TagDefMapping());
            put("3", new SrcDefMapping());
            put("4", new CombineMapping());
            put("", new DefaultMapping());
            put("5", new SimpleMapping());
            put("6", new SpecialMapping());
        }

    };

    public static DimMappingTypeStrategy getInstance(String dimType) {
        DimMappingTypeStrategy dimMappingTypeStrategy = stratetys.get(dimType);
        // Unknown codes and null get a fresh DefaultMapping, while "" gets the shared one.
        if (dimMappingTypeStrategy == null) {
            return new DefaultMapping();
        }
        return dimMappingTypeStrategy;
    }
}

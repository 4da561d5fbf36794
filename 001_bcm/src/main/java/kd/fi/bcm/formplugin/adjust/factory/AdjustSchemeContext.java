/*
 * Splits scheme filter rows into filters on the adjustment and filters on its adjustdata entry, by
 * the field-name prefix that AdjustFilterColumnFactory writes.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.Pair;

/**
 * Turns the values of the list's scheme filter into query filters.
 */
public class AdjustSchemeContext {

    /**
     * Shared with AdjustFilterColumnFactory; changing it on only one side stops entry filters from
     * being recognised.
     */
    static final String ENTRY_PREFIX = "adjustdata.";

    private AdjustSchemeContext() {
    }

    /**
     * Each row holds "FieldName" and "Value" (single values or lists). Fields of the entry
     * ("adjustdata.x") give entry filters on x, the rest filters on the adjustment; p1 holds the
     * adjustment filters, p2 the entry filters.
     */
    public static Pair<List<QFilter>, List<QFilter>> batchConvertQFilter(List<Map<String, Object>> schemeFilter) {
        List<QFilter> adjustQF = new ArrayList<>(16);
        List<QFilter> entryQF = new ArrayList<>(16);
        if (schemeFilter != null) {
            for (Map<String, Object> row : schemeFilter) {
                String field = first(row.get("FieldName"));
                Object value = row.get("Value");
                // Rows with no field name, a null value or an empty collection are skipped and add
                // no filter.
                if (field == null || value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                    continue;
                }
                boolean entry = field.startsWith(ENTRY_PREFIX);
                // Example: field "adjustdata.entity" with value [1, 2] gives the entry filter
                // entity in [1, 2]; field "status" with "A" gives status = "A" on the adjustment.
                QFilter qf = new QFilter(entry ? field.substring(ENTRY_PREFIX.length()) : field,
                        value instanceof Collection ? "in" : "=", value);
                (entry ? entryQF : adjustQF).add(qf);
            }
        }
        return Pair.onePair(adjustQF, entryQF);
    }

    private static String first(Object value) {
        if (value instanceof List) {
            // The field name may come as a list; only its first element is used, and an empty list
            // counts as no field.
            return ((List<?>) value).isEmpty() ? null : String.valueOf(((List<?>) value).get(0));
        }
        return value == null ? null : value.toString();
    }
}

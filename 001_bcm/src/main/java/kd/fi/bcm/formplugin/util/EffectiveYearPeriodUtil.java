/*
 * Moves effective year and period settings between the form entry, a flat map and the bill's
 * effective entry. saveEffectiveInfo(IDataModel) and the billId overload of loadEntitymember build
 * the map. saveEffectiveInfo(DynamicObject, Map) and the map overload of loadEntitymember read it.
 * The size entry must match the indexed keys. Year and period travel as ids, and scope travels as
 * its raw value.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生效年、期间：界面分录（yearcol, periodcol, yearscopecol）与单据分录 effective
 * （effectiveyear, effectiveperiod, yearscope）互转；中间数据按行号存为 year_i / period_i / scope_i。
 */
public class EffectiveYearPeriodUtil {

    private static final String ENTRY = "entryentity";
    private static final String YEAR = "yearcol";
    private static final String PERIOD = "periodcol";
    private static final String SCOPE = "yearscopecol";

    /**
     * Turns a reference field into its id. Null, or any value that is not a DynamicObject, becomes
     * null, so empty cells carry through as null ids.
     */
    private static Long id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
    }

    /** 界面分录 -> 中间数据 */
    public static Map<String, Object> saveEffectiveInfo(IDataModel model) {
        Map<String, Object> info = new HashMap<>(8);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // Keys use the zero-based row index. Example: three rows give year_0, year_1, year_2
            // and size 3.
            info.put("year_" + i, id(rows.get(i).get(YEAR)));
            info.put("period_" + i, id(rows.get(i).get(PERIOD)));
            info.put("scope_" + i, rows.get(i).get(SCOPE));
        }
        // The readers use size to know how many indexed triples to read back.
        info.put("size", rows.size());
        return info;
    }

    /** 中间数据 -> 单据的 effective 分录 */
    public static void saveEffectiveInfo(DynamicObject bill, Map<String, ?> info) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("effective");
        // Existing effective rows are removed first, so the bill ends up with only the rows
        // described by the map.
        entry.clear();
        // A null map or a missing size gives zero rows, which just empties the entry. size may be
        // any Number subtype.
        int size = info == null || info.get("size") == null ? 0 : ((Number) info.get("size")).intValue();
        for (int i = 0; i < size; i++) {
            DynamicObject row = entry.addNew();
            row.set("effectiveyear", info.get("year_" + i));
            row.set("effectiveperiod", info.get("period_" + i));
            row.set("yearscope", info.get("scope_" + i));
        }
    }

    /** 中间数据 -> 界面分录 */
    public static void loadEntitymember(IDataModel model, IPageCache pageCache, Map<String, ?> info) {
        // The form entry is cleared first, so loading replaces rows instead of appending them.
        model.deleteEntryData(ENTRY);
        // Unlike the bill overload, info itself must not be null here; only a missing size entry
        // counts as zero rows.
        int size = info.get("size") == null ? 0 : ((Number) info.get("size")).intValue();
        for (int i = 0; i < size; i++) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue(YEAR, info.get("year_" + i), row);
            model.setValue(PERIOD, info.get("period_" + i), row);
            model.setValue(SCOPE, info.get("scope_" + i), row);
        }
        // Every load resets the periodIds page cache entry.
        pageCache.put("periodIds", null);
    }

    /** 已保存单据的 effective 分录 -> 界面分录 */
    public static void loadEntitymember(IDataModel model, IPageCache pageCache, long billId, String entityName) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        Map<String, Object> info = new HashMap<>(8);
        // A bill that cannot be loaded counts as having no effective rows, which leaves the form
        // entry empty.
        DynamicObjectCollection entry = bill == null ? new DynamicObjectCollection() : bill.getDynamicObjectCollection("effective");
        for (int i = 0; i < entry.size(); i++) {
            info.put("year_" + i, id(entry.get(i).get("effectiveyear")));
            info.put("period_" + i, id(entry.get(i).get("effectiveperiod")));
            info.put("scope_" + i, entry.get(i).get("yearscope"));
        }
        info.put("size", entry.size());
        // Uses the map overload so both load paths fill the form the same way.
        loadEntitymember(model, pageCache, info);
    }

    /** 年、期间只能选本体系的成员，期间只选明细 */
    public static void beforeF7Select(BeforeF7SelectEvent event, long modelId, String key, IDataModel model, IPageCache pageCache) {
        // Both pickers are limited to members of the given model; the period picker also gets
        // isleaf = true.
        event.addCustomQFilter(new QFilter("model", "=", modelId));
        if (PERIOD.equals(key)) {
            event.addCustomQFilter(new QFilter("isleaf", "=", true));
        }
    }
}

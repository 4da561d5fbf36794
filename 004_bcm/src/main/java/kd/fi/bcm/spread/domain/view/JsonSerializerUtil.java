/*
 * Converts a SpreadManager to and from its stored string form. toJson writes Java byte
 * serialization when there is no position info, and gzip-compressed Jackson JSON otherwise. The
 * readers try Jackson on the possibly decompressed text and fall back to byte deserialization when
 * parsing fails, then relink the area manager to its manager. getSpreadStyleJson reworks a
 * compressed spread JSON into a smaller form with shared, numbered styles.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class JsonSerializerUtil {

    private JsonSerializerUtil() {
        throw new IllegalStateException("Utility class");
    }

    @SuppressWarnings("WeakerAccess")
	public static final String DIM_MEMBER = "dim_member_map";

    @SuppressWarnings("WeakerAccess")
	public static final String DIMENSION = "dimension_data";

    @SuppressWarnings("WeakerAccess")
	public static final String SHEETS = "sheets";

    @SuppressWarnings("WeakerAccess")
	public static final String DATA = "data";

    @SuppressWarnings("WeakerAccess")
	public static final String DATA_TABLE = "dataTable";

    public static final String STYLE = "style";
    public static final String VALUE = "value";
    public static final String CELL_TYPE = "cellType";
    public static final String S = "s";
    public static final String V = "v";
    public static final String ACTIVE_ROW = "activeRow";
    public static final String ACTIVE_COL = "activeCol";
    public static final String SELECTIONS = "selections";

    public static SpreadManager toSpreadManager(String spreadSerial) {

        SpreadManager sm = null;
        ObjectMapper om = new ObjectMapper();

        try {
            // Only text starting with the "#gzip#" marker is uncompressed; anything else is handed
            // to Jackson unchanged.
            if (spreadSerial != null && spreadSerial.startsWith("#gzip#")) {
                spreadSerial = ObjectSerialUtil.uncompress4GZip(spreadSerial);
            }
            sm = om.readValue(spreadSerial, SpreadManager.class);
        } catch (Exception e) {
            // Any Jackson failure, including on byte-serialized text, falls back to byte
            // deserialization of the same string, after any uncompressing.
            sm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(spreadSerial);
        }

        // Runs on both paths, so the area manager always points back at the manager that was
        // returned.
        sm.getAreaManager().setSm(sm);

        return sm;
    }

    /**
     * Same steps as toSpreadManager, except that the fallback uses the adjusting byte
     * deserializer.
     */
    @SuppressWarnings("Duplicates")
    public static SpreadManager toSpreadManagerIgnoreSerialIDError(String spreadSerial) {

        SpreadManager sm;
        ObjectMapper om = new ObjectMapper();


        try {
            if (spreadSerial != null && spreadSerial.startsWith("#gzip#")) {
                spreadSerial = ObjectSerialUtil.uncompress4GZip(spreadSerial);
            }
            sm = om.readValue(spreadSerial, SpreadManager.class);
        } catch (Exception e) {
            sm = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(spreadSerial);
        }

        sm.getAreaManager().setSm(sm);

        return sm;
    }

    public static String toJson(SpreadManager sm) {

        // With no position info the manager is stored as byte-serialized text, not JSON; the
        // readers reach it through their fallback.
        if (sm.getAreaManager().getPostionInfoSet().size() == 0) {
            return ObjectSerialUtil.toByteSerialized(sm);
        }

        ObjectMapper om = new ObjectMapper();

        try {
            // Any serialization or compression error is rethrown as a system-error KDException.
            String ss = om.writeValueAsString(sm);

            return ObjectSerialUtil.compress4GZip(ss);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    @SuppressWarnings("Duplicates")
	public static String getSpreadStyleJson(String compressedStr) {
        // Drops the first six characters, as many as the "#gzip#" marker has, before uncompressing
        // the rest.
        String json = uncompress(compressedStr.substring(6));

        try {
            Map<String, Object> spread = (Map<String, Object>) JSONUtils.cast(json, Map.class);
            // collect sheet's data style data
            Map<String, Object> sheets = (Map<String, Object>) spread.get(SHEETS);

            // styles maps each distinct style map, compared by content, to its id; styleData holds
            // the reverse mapping and is what gets written out.
            Map<Object, Integer> styles = new HashMap<>();
            Map<Integer, Object> styleData = new HashMap<>();
            Map<Integer, Integer> styleCount = new HashMap<>();

            // Style ids start at 1 and are shared across all sheets.
            int index = 1;

            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                // remove active sheet info
                sheet.remove(ACTIVE_ROW);
                sheet.remove(ACTIVE_COL);
                sheet.remove(SELECTIONS);
                Map<String, Object> data = (Map<String, Object>) sheet.get(DATA);
                Map<String, Object> dataTable = (Map<String, Object>) data.get(DATA_TABLE);
                int id;

                for (Map.Entry<String, Object> rowEnry : dataTable.entrySet()) {
                    Map<String, Object> row = (Map<String, Object>) rowEnry.getValue();

                    for (Map.Entry<String, Object> cellEntry : row.entrySet()) {
                        Map<String, Object> cell = (Map<String, Object>) cellEntry.getValue();

                        // rename value
                        Object remove = cell.remove(VALUE);
                        if (remove != null) {
                            cell.put(V, remove);
                        }

                        // merge style
                        Map<String, Object> style = (Map<String, Object>) cell.get(STYLE);
                        if (style != null) {
                            id = 0;

                            // Equal styles share one id. Example: cells with styles P, Q, P get s
                            // = 1, 2, 1, and styleData holds only P and Q.
                            if (!styles.containsKey(style)) {
                                id = index++;
                                styles.put(style, id);
                                styleData.put(id, style);
                                styleCount.put(id, 1);
                            } else {
                                id = styles.get(style);
                                styleCount.put(id, styleCount.get(id) + 1);
                            }

                            // The inline style is replaced by its id under "s"; cells without a
                            // style get no "s" key.
                            cell.remove(STYLE);
                            cell.put(S, id);
                        }
                    }
                }
            }

            String spreadJson = JSONUtils.toString(spread);
            String styleJson = JSONUtils.toString(styleData);

            // Wraps the reworked spread and the id-to-style table in one object with keys "spread"
            // and "styles".
            return "{\"spread\":" + spreadJson + ",\"styles\":" + styleJson + "}";

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Passes the text to ObjectSerialUtil.uncompress; the caller must already have removed any
     * marker.
     */
    public static String uncompress(String compressedStr) {
        return ObjectSerialUtil.uncompress(compressedStr);
    }


}

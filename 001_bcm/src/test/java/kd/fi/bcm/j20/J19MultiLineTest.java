/*
 * Fills the multi-line preview grid from a list of row maps serialized into its result parameter,
 * and checks that the data set guide page opens without printing anything.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetGuidePlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetMultiLineShowPlugin;

/** J19: a multi-line data set's preview grid, and the data set guide page. */
class J19MultiLineTest {

    /**
     * A LinkedHashMap keeps the column order e, FMONEY, a; the keys "e=Entity" and "a=Account" are
     * in sign=caption form, while FMONEY has no sign.
     */
    private static Map<String, Object> row(String entity, Object money, String account) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("e=Entity", entity);
        row.put("FMONEY", money);
        row.put("a=Account", account);
        return row;
    }

    @Test
    void columnsNamedSignEqualsCaptionTakeTheirValuesUnderTheSignAndAnEmptyRowIsSkipped() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("North", 5, "Cash"));
        // An empty map sits between the two filled rows; the expected setValue calls put South at
        // index 1, so the empty map takes no index.
        rows.add(new LinkedHashMap<>());
        rows.add(row("South", 7, "Bank"));
        // The rows are serialized with ObjectSerialUtil.toByteSerialized and quoted into the
        // result parameter.
        String out = Launcher.run("form", "fidm_preview_multi_line", DatasetMultiLineShowPlugin.class.getName(), "app:fidm", "rows:entryentity=1",
                "param:result=\"" + ObjectSerialUtil.toByteSerialized(rows) + "\"", "show:entryentity");
        assertTrue(out.contains("setValue: e[0] = North\nsetValue: FMONEY[0] = 5\nsetValue: a[0] = Cash\nsetValue: e[1] = South\n"), out);
        // The shown entry holds the two filled rows under the signs e and a, then one empty row.
        assertTrue(out.endsWith("show: entryentity = [{e=North, FMONEY=5, a=Cash}, {e=South, FMONEY=7, a=Bank}, {}]\n"), out);
        // Without a result parameter the grid shows only its one empty row.
        String none = Launcher.run("form", "fidm_preview_multi_line", DatasetMultiLineShowPlugin.class.getName(), "app:fidm", "rows:entryentity=1",
                "show:entryentity");
        assertEquals("show: entryentity = [{}]\n", none);
    }

    @Test
    void theDataSetGuideOpensWithoutTheLicenceGate() {
        // An empty output means the page printed no call at all while it opened.
        assertEquals("", Launcher.run("form", "fidm_dataset_guide", DatasetGuidePlugin.class.getName(), "app:fidm"));
    }
}

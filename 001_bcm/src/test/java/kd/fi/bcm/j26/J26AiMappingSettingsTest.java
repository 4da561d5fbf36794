/*
 * Checks that the AI mapping settings page, opened on scheme 7, shows the scheme's number, name
 * and both stored options, and that saving after the algorithm changes rewrites only that option's
 * row. J26Data.copy gives a working data file, J26Data.form drives the page through the listed
 * steps and returns its recorded calls, and J26Data.read loads the file back so the saved rows can
 * be checked.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAiMappingPlugin;

/** J26: the AI mapping settings of scheme 7 with both options stored (j26/j26-scheme.json + j26/aimap-two.json: distance 0.6, algorithm 2). */
class J26AiMappingSettingsTest {

    @Test
    void bothStoredOptionsAreShownAndOnlyTheChangedOneIsRewritten() throws Exception {
        // The returned path is handed to the page and read back afterwards, so the assertions see
        // exactly what the save wrote.
        String data = J26Data.copy("j26-scheme.json", "j26/aimap-two.json");
        String out = J26Data.form("bcm_isschemeaimapping", ISSchemeAiMappingPlugin.class, data, "param:schemeId=7", "param:KEY_MODEL_ID=1",
                "set:algorithms=3", "click:btn_save");
        assertTrue(out.startsWith("setValue: schemenumber = S01\nsetValue: schemename = GL scheme\nsetValue: distance = 0.6\nsetValue: algorithms = 2\n"), out);
        JSONArray settings = J26Data.read(data).getJSONArray("bcm_aimappingsetting");
        assertEquals(2, settings.size(), out);
        assertEquals("0.6", settings.getJSONObject(0).getString("value"));
        // The distance row keeps its stored modify time, which shows it was not rewritten; the
        // algorithms row's time only has to compare later as text, which works because both times
        // are fixed-width strings.
        assertEquals("2026-01-01 00:00:00", settings.getJSONObject(0).getString("modifytime"));
        assertEquals("3", settings.getJSONObject(1).getString("value"));
        assertTrue(settings.getJSONObject(1).getString("modifytime").compareTo("2026-01-01 00:00:00") > 0, settings.toJSONString());
    }
}

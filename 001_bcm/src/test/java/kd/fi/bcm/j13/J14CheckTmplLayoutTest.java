/*
 * Opens the check layout page for a model that has no layout yet and chooses kind 0 before
 * confirming. It then checks that the default columns were drawn and that a layout for model 1001
 * was stored with iscompany "0" and ten entries.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J14: the layout of check records for a model that has none yet: made from the defaults, shown, changed and kept. */
class J14CheckTmplLayoutTest {

    @Test
    void defaultLayoutIsShownAndTheChosenKindIsSaved() throws Exception {
        Path data = J13Data.copy("model.json");
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data,
                "param:KEY_MODEL_ID=1001", "set:radiogroup=0", "click:btn_confirm");
        // The first default column, 本方组织, sits in row 0, column 0 of the drawn view.
        assertTrue(out.contains("layout_view.updataValue[[{r=0, v=本方组织, c=0}"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        assertEquals(1001L, layout.getLongValue("model"));
        assertEquals("0", layout.getString("iscompany"));
        // Ten entries are the default columns, hidden ones included.
        assertEquals(10, layout.getJSONArray("entryentity").size());
    }
}

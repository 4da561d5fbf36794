/*
 * Runs the check layout page with two drop gestures that break its column rules, then confirms. It
 * checks that both moves are refused with a tip each, and that the layout saved to the data file
 * still starts with its first three shown columns in their old order.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j13.J13Data;

/** J14: the check layout refuses hiding a must-show column and moving a fixed-order one; the saved layout keeps them. */
class J14CheckLayoutRulesTest {

    @Test
    void mustShowColumnIsNotHiddenAndFixedColumnNotReordered() throws Exception {
        // A fresh copy of model.json, so the layout saved on confirm can be read back from it
        // afterwards.
        Path data = J13Data.copy("model.json");
        // The first drop moves oppositeentity to the hidden area, the second moves myentity
        // against entrydebit, and btn_confirm saves.
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data, "param:KEY_MODEL_ID=1001",
                "custom:show=drop,[\"hide\",\"oppositeentity\"]", "custom:show=drop,[\"myentity\",\"entrydebit\"]", "click:btn_confirm");
        assertTrue(out.contains("showTipNotification: 对方组织不可隐藏。\n"), out);
        assertTrue(out.contains("showTipNotification: 借方金额 和 本方组织 不允许改变顺序。\n"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        // Keeps only shown columns, sorts them by sortorder and takes the first three, so both
        // refusals show here: oppositeentity is still shown and myentity is still first.
        assertEquals("myentity,oppositeentity,entrymyaccount", layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> c.getBooleanValue("isshow")).sorted((a, b) -> a.getIntValue("sortorder") - b.getIntValue("sortorder"))
                .limit(3).map(c -> c.getString("columnnumber")).collect(Collectors.joining(",")));
    }
}

/*
 * Drags columns on the check layout page and checks the tips and the confirmed layout stored for
 * the model. Each drop step lists the target first and the dragged column second. One case drops
 * the counter-organisation column onto a later column. The other first hides diffmode and then
 * drops the must-show conversion difference onto it. The stored entries are filtered by isshow
 * and, for order, sorted by sortorder.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J14 CheckTmplLayoutPlugin: the counter-organisation column dragged elsewhere (j13/model.json). */
class J14CheckLayoutMoveTest {

    /**
     * Dropped onto a column after it (entrymyaccount): the informational tip, and the drop still goes on, the column landing after the last
     * shown money column (entrydebit), not on the target's slot; the confirmed layout keeps that order.
     */
    @Test
    void counterOrganisationDraggedAfterAnotherColumn() throws Exception {
        Path data = J13Data.copy("model.json");
        // oppositeentity is dragged onto entrymyaccount, and the confirm click then stores the
        // layout.
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data, "param:KEY_MODEL_ID=1001",
                "custom:show=drop,[\"entrymyaccount\",\"oppositeentity\"]", "click:btn_confirm");
        assertTrue(out.contains("showTipNotification: 对方组织 只能放在 本方组织 或 对账金额 后。\n"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        // oppositeentity follows entrydebit, the last shown money column, not the target
        // entrymyaccount.
        assertEquals("myentity,entrymyaccount,entryopaccount,entrydebit,oppositeentity,entrycredit,entrymycvtmoney,entryopcvtmoney,cvtdifmoney,diffmode",
                layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> c.getBooleanValue("isshow")).sorted((a, b) -> a.getIntValue("sortorder") - b.getIntValue("sortorder"))
                .map(c -> c.getString("columnnumber")).collect(Collectors.joining(",")));
    }

    /** A must-show column (the conversion difference) dropped onto a hidden column is refused and stays shown. */
    @Test
    void mustShowColumnDroppedOnAHiddenColumnStaysShown() throws Exception {
        Path data = J13Data.copy("model.json");
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data, "param:KEY_MODEL_ID=1001",
                "custom:show=drop,[\"hide\",\"diffmode\"]", "custom:show=drop,[\"diffmode\",\"cvtdifmoney\"]", "click:btn_confirm");
        assertTrue(out.contains("showTipNotification: 折算差额不可隐藏。\n"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        // Only diffmode may be hidden; cvtdifmoney appearing here would mean the refused drop hid
        // it.
        assertEquals("diffmode", layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> !c.getBooleanValue("isshow")).map(c -> c.getString("columnnumber")).collect(Collectors.joining(",")));
    }
}

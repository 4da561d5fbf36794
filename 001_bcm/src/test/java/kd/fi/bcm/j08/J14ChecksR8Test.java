package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j13.J13Data;

/** J14: the check main page's smart notice and the check layout's dragged columns (round 8). */
class J14ChecksR8Test {

    /** btn_smartnotice: without a ticked record it asks for one; with record 7001 ticked the smart notice page opens on it. */
    @Test
    void smartNoticeOpensOnTheTickedCheckRecords() throws Exception {
        String out = Launcher.run("form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin", "data:" + J13OffsetSheetsTest.model1001(), "app:bcm",
                "param:KEY_MODEL_ID=1001", "init:createtype=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:currency=bcm_currencymembertree", "init:model=1001", "init:scenario=1201", "init:year=1301",
                "init:period=1401", "init:currency=1801", "item:btn_smartnotice", "select:billlistap=bcm_checkrecord:7001", "item:btn_smartnotice");
        assertTrue(out.contains("showTipNotification: 请至少选择一条对账记录。\n"), out);
        assertTrue(out.endsWith("showForm: bcm_checksmartnotice {KEY_MODEL_ID=1001, checkRecordIds=[7001]}\n"), out);
    }

    /** drop: the difference-mode column dragged onto the hidden area and the credit column dragged before the debit one are saved so on confirm. */
    @Test
    void draggedColumnsAreSavedHiddenAndReordered() throws Exception {
        Path data = J13Data.copy("model.json");
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data, "param:KEY_MODEL_ID=1001",
                "custom:show=drop,[\"hide\",\"entrydiffmode\"]", "custom:show=drop,[\"entrydebit\",\"entrycredit\"]", "click:btn_confirm");
        assertTrue(!out.contains("showTipNotification") && !out.contains("exception"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        String columns = layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> c.getBooleanValue("isshow")).sorted((a, b) -> a.getIntValue("sortorder") - b.getIntValue("sortorder"))
                .map(c -> c.getString("columnnumber")).collect(Collectors.joining(","));
        assertEquals("entrymycompany,entrycompany,entrymyaccount,entryopaccount,entrycredit,entrydebit,entrymycvtmoney,entryopcvtmoney,entrycvtdifmoney", columns);
        assertEquals("entrydiffmode", layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> !c.getBooleanValue("isshow")).map(c -> c.getString("columnnumber")).collect(Collectors.joining(",")));
    }
}

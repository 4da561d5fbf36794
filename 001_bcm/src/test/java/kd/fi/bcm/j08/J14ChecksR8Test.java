package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.j13.J13Data;

/** J14: the check main page's smart notice, the check layout's dragged columns, the upper-level check list's export and process list, the note dialog's quit (round 8). */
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
                "custom:show=drop,[\"hide\",\"diffmode\"]", "custom:show=drop,[\"entrydebit\",\"entrycredit\"]", "click:btn_confirm");
        assertTrue(!out.contains("showTipNotification") && !out.contains("exception"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        String columns = layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> c.getBooleanValue("isshow")).sorted((a, b) -> a.getIntValue("sortorder") - b.getIntValue("sortorder"))
                .map(c -> c.getString("columnnumber")).collect(Collectors.joining(","));
        assertEquals("myentity,oppositeentity,entrymyaccount,entryopaccount,entrycredit,entrydebit,entrymycvtmoney,entryopcvtmoney,cvtdifmoney", columns);
        assertEquals("diffmode", layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> !c.getBooleanValue("isshow")).map(c -> c.getString("columnnumber")).collect(Collectors.joining(",")));
    }

    /**
     * bar_export: the two ticked reports of the upper-level check list are written through the check report's import template, each with
     * its organisation, the formula's text by name, both results and the formula's fixed dimensions.
     */
    @Test
    void tickedCheckReportsAreExportedWithTheirFormulasText() throws Exception {
        String out = Launcher.run("form", "bcm_chkupchkreport", "kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin",
                "data:" + J08Data.model("chkimport.json", "chknote.json", "chkexport.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231", "set:period=241",
                "set:cslscheme=3", "select:billlistap=bcm_chkreport:1000000000501,1000000000502", "item:bar_export");
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (Row row : book.getSheetAt(0)) {
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        assertTrue(rows.toString().contains("C01 资产 = 负债 100 90 Entity: C01 |"), rows.toString());
    }

    /** f7 process: the upper-level check list offers only the processes below CCTotal and CT (CCTotal, CCAdj, CT), not the report processes. */
    @Test
    void processListOffersOnlyTheConsolidationProcesses() throws Exception {
        String out = Launcher.run("form", "bcm_chkupchkreport", "kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin",
                "data:" + J08Data.model("chkimport.json", "chknote.json", "chkprocess.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "f7:process");
        assertTrue(out.endsWith("f7: process bcm_processmembertree {} [id in [277, 278, 279]] []\n"), out);
    }

    /** bar_quit: a changed note asks to be saved; No closes the dialog and the stored note stays as it was. */
    @Test
    void quittingAChangedNoteWithoutSavingKeepsTheStoredOne() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = Launcher.run("form", "bcm_chknoteedit", "kd.fi.bcm.formplugin.checkupchk.CheckedNoteEditPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:id=1000000000501", "param:filter=[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]", "set:note=Draft",
                "item:bar_quit", "confirm:quitOrSave=No");
        assertTrue(out.contains("showConfirm: 当前批注已改变，是否需要保存？ [quitOrSave]\n"), out);
        assertEquals("", J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == 1000000000501L).findFirst().get().getString("note"));
    }
}

package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin;
import kd.fi.bcm.formplugin.checkupchk.CheckedNoteEditPlugin;

/** J14: notes on check results (bcm_chknoteedit, as the check lists open it) and the import of check formulas. */
class J14ChecksTest {

    private static String note(Path data, long id, String... steps) {
        String[] args = new String[8 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_chknoteedit", CheckedNoteEditPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:id=" + id, "param:filter=[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]"}, 0, args, 0, 8);
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    private static JSONObject report(Path data, long id) throws Exception {
        return J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == id).findFirst().get();
    }

    @Test
    void noteSavedPassesTheReportThatNeedsOne() throws Exception {
        Path data = J08Data.model("r3/chkimport.json", "r3/chknote.json");
        String out = note(data, 1000000000501L, "set:note=Explained", "item:bar_save");
        assertTrue(out.contains("setValue: leftresult = 100\nsetValue: rightresult = 90\nsetValue: result = 10\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("Explained", report(data, 1000000000501L).getString("note"));
        assertEquals(1, report(data, 1000000000501L).getIntValue("chkresulttype"), "note-and-report check passes once noted");
    }

    @Test
    void pagingWalksTheEnabledFormulasReportsAndForcedPassNeedsANote() throws Exception {
        Path data = J08Data.model("r3/chkimport.json", "r3/chknote.json");
        String out = note(data, 1000000000501L, "item:bar_next", "item:bar_next", "item:bar_next");
        assertTrue(out.startsWith("pageCache.put: ids = [1000000000501,1000000000504,1000000000502]\n"), out);
        assertTrue(out.endsWith("pageCache.put: curids = 1000000000502\nshowTipNotification: 已经到达最后一条。\n"), out);
        out = note(data, 1000000000504L, "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 强制通过的报告，批注不能为空。\n"), out);
    }

    @Test
    void checkFormulasImportedWithTheirRangeAndBadRowsRefused() throws Exception {
        Path data = J08Data.model("r3/chkimport.json");
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", "src/test/resources/j08/r3/chkimport-rows.json",
                "data:" + data);
        assertTrue(out.contains("row 1: [体系[MX]不存在，请检查]\nrow 2: [编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”]\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_chkformulasetting");
        assertEquals(1, saved.size());
        JSONObject ck = saved.getJSONObject(0);
        assertEquals("CK10", ck.getString("number"));
        assertEquals("V(\"A.1001\")>0", ck.getString("vformula"));
        assertEquals("S:[Actual];ValidEntities:[C01];BP:[ERpt];", ck.getString("vrangetxt"));
        assertEquals(3, ck.getJSONArray("memberrange").size());
    }
}

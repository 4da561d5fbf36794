/*
 * Opens the check note editor on one report of model 1 through a helper that appends the case's
 * steps to the form arguments. The cases page before the first report, then page forward to 504.
 * They open an id that is not stored, and save a note on a report whose two formulas read the same
 * cell. The stored note records are read back from the data file.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J14 CheckedNoteEditPlugin: paging before the first report and a report gone (j08/chknote.json). */
class J14CheckedNoteTest {

    private static String note(Path data, String id, String... steps) {
        String[] args = {"form", "bcm_chknoteedit", "kd.fi.bcm.formplugin.checkupchk.CheckedNoteEditPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:id=" + id, "param:filter=[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]"};
        // copyOf pads the new slots with nulls, and arraycopy then fills them with the steps.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** On the first report (501) bar_per says it is the first; bar_next then goes to the next report of the list (504, forced). */
    @Test
    void previousOfTheFirstReportRefused() throws Exception {
        String out = note(J08Data.model("chkimport.json", "chknote.json"), "1000000000501", "item:bar_per", "item:bar_next");
        // The tip comes between storing 501 and setting chkresulttype 4, which is the forced
        // report 504 loaded by bar_next.
        assertTrue(out.contains("pageCache.put: curids = 1000000000501\nshowTipNotification: 已经到达第一条。\nsetValue: chkresulttype = 4\n"), out);
        assertTrue(out.endsWith("pageCache.put: curids = 1000000000504\n"), out);
    }

    /** A report id no longer stored: the page does not open, telling the user to refresh the list. */
    @Test
    void reportGoneRefused() throws Exception {
        String out = note(J08Data.model("chkimport.json", "chknote.json"), "1000000000599");
        // Report 1000000000599 is not stored, so the refusal must be the last output.
        assertTrue(out.endsWith("showMessage: 报告已经被删除，请刷新列表后重试。\n"), out);
    }

    /** Left and right formulas reading the same cell: the note is kept in one note record of that combination. */
    @Test
    void aCombinationOnBothSidesGetsOneNoteRecord() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        JSONObject all = J08Data.read(data);
        // Both formulas of 501 now read V("A.1001"), the right side only adding +0.
        all.getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == 1000000000501L).forEach(r -> {
            r.put("fulllformula", "V(\"A.1001\")");
            r.put("fullrformula", "V(\"A.1001\")+0");
        });
        // The changed reports are written back before the editor opens, so it reads them.
        Files.write(data, all.toJSONString().getBytes("UTF-8"));
        String out = note(data, "1000000000501", "set:note=Explained", "item:bar_save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // One note record for the shared combination, not one per side.
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_chknoteinfo").size());
    }
}

package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;

/** J12: the working paper query page: a disabled paper, the rows a clear hid restored (round 11). */
class J12WorkingPapersR11Test {

    /** Another period picked while the paper's template (81) has been disabled meanwhile: refused, the paper not read again. */
    @Test
    void periodOfADisabledPaperIsNotChanged() throws Exception {
        Path data = J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json", "period2.json");
        JSONObject store = J08Data.read(data);
        store.getJSONArray("bcm_templateentity").getJSONObject(1).put("status", "0");
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241", "param:scenarioId=221",
                "param:schemeId=0", "field:bcm_periodmembertree=bcm_periodmembertree", "set:bcm_periodmembertree=242");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 当前模板已被禁用\n"), out);
    }

    /** btn_clear hides the paper's rows it finds empty (kept under "hiderow"); btn_restore shows those same rows again. */
    @Test
    void restoreShowsTheRowsTheClearHid() throws Exception {
        String out = J12WorkingPapersR9Test.paper("item:btn_clear", "item:btn_restore");
        String hidden = out.substring(out.indexOf("pageCache.put: hiderow = [") + 26, out.indexOf("]", out.indexOf("pageCache.put: hiderow = [")));
        assertTrue(!hidden.isEmpty() && out.contains("report.setRowsVisible[{rows=[" + hidden.replace(",", ", ") + "], value=false, si=0}]\n"), out);
        assertTrue(out.substring(out.lastIndexOf("report.setColumnsVisible")).contains("report.setRowsVisible[{rows=[" + hidden.replace(",", ", ") + "], value=true, si=0}]\n"), out);
    }
}

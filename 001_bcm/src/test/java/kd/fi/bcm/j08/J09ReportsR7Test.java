package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;

/** J9: the consolidation report page (round 7). */
class J09ReportsR7Test {

    /**
     * btn_offset on the data summary: the audit trail picked on the page (ATTotal, j08/attotal.json) re-reads T01's tab (C01's 30 is an
     * EntityInput value, the summary holds none); btn_offset rebuilds the tab from the template's report sheet, reads it again and, no
     * offset column being set, says so.
     */
    @Test
    void offsetOnTheDataSummaryRebuildsTheTabAndFindsNoOffsetColumn() throws Exception {
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(),
                "data:" + J08Data.withSheet("merge.json", "mergerun.json", "attotal.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "field:bcm_audittrialmembertree=bcm_audittrialmembertree",
                "set:bcm_audittrialmembertree=283", "item:btn_offset");
        String summary = out.substring(out.indexOf("report.updataValue[[{r=2, v=30, c=1}"));
        assertTrue(summary.contains("report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n"), out);
        String offset = summary.substring(summary.indexOf("pageCache.remove: KEY_SPREAD_MODEL\n"));
        assertTrue(offset.contains("report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n")
                && offset.endsWith("showTipNotification: 当前报表没有指定抵销列或不存在可删除的已抵销行。\n"), out);
    }
}

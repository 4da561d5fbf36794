package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.merge.ReportConvertTask;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTask;

/** J10: the merge task on a report already handed in; the conversion task running only the rules (round 11). */
class J10ConsolidationR11Test {

    /** G01's T02 report already submitted (status D): the merge task leaves it unmerged (no SRPT cell of G01) and reports T02 as not run. */
    @Test
    void submittedReportIsNotMerged() throws Exception {
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(101L, "G01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        ctx.setReports(new DynamicObject[] {J08ReportSheetsTest.report(81L, "D")});
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        String out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + data, "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx));
        assertTrue(out.contains("customdata: {number=[T02], successTmp=[], orgName=Group HQ, success=false, orgNumber=G01}"), out);
        assertTrue(J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).noneMatch(c -> "SRPT".equals(c.getString("Process"))));
    }

    /** Only the rules, C01 from CNY to USD: IRpt's rule R97 (j08/failrule.json) runs on USD and fails; the task reports C01 failed with its message. */
    @Test
    void conversionRunningOnlyTheRulesReportsAFailingRule() throws Exception {
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(102L, "C01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        ctx.setNowPaths(Arrays.asList(Pair.onePair(263L, "CNY"), Pair.onePair(264L, "USD")));
        String out = Launcher.run("task", ReportConvertTask.class.getName(), "data:" + J08Data.join("merge.json", "failrule.json"),
                "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx), "onlyExecRules=true");
        assertTrue(out.contains("progress: 0 组织 C01 开始执行规则\n"), out);
        assertTrue(out.endsWith("customdata: {msg=Error: R97 IRpt USD C01 (script#1)\n, orgName=Company A, success=false, orgNumber=C01}\ntask: done\n"), out);
    }
}

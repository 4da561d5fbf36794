/*
 * Checks three consolidation entry points by running them through Launcher and reading both what
 * they print and the JSON data file they write. The date dialog is driven as a form: a typed
 * field, a set value and a button click. The merge and convert tasks each get a fixture-built data
 * file and an ExecuteContext serialized to a string argument. Each task's outcome is read twice:
 * from the customdata line printed just before "task: done", and from the cube cells that cube()
 * flattens out of the data file.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeSetDatePlugin;
import kd.fi.bcm.formplugin.report.merge.ReportConvertTask;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTask;

/** J10: the effective-date dialog of a consolidation scheme; the merge task summing a template's cells into the group, the convert task over a group's organisations. */
class J10ConsolidationTest {

    /**
     * The field step types enabledate as a date before the set step gives it a value, so the click
     * on btnok hands back a date object.
     */
    @Test
    void chosenDateGoesBackToTheScheme() {
        String out = Launcher.run("form", "bcm_cslscheme_setdate", CslSchemeSetDatePlugin.class.getName(),
                "field:enabledate=date", "set:enabledate=2026-03-01 00:00:00", "click:btnok");
        // Date.toString prints the time zone between the time and the year, so matching only up to
        // the seconds keeps the check independent of the default time zone.
        assertTrue(out.contains("returnDataToParent: Sun Mar 01 00:00:00 "), out);
    }

    /** The cube rows of the data file's model, as "entity/account/currency/process=value". */
    private static String cube(Path data, String model) throws Exception {
        // Each cell of the model's array under "_olap" becomes one string. Sorting them makes the
        // joined result independent of storage order, which the exact comparison in the convert
        // test relies on.
        return J08Data.read(data).getJSONObject("_olap").getJSONArray(model).stream().map(JSONObject.class::cast)
                .map(c -> c.getString("Entity") + "/" + c.getString("Account") + "/" + c.getString("Currency") + "/" + c.getString("Process") + "=" + c.get("FMONEY"))
                .sorted().collect(Collectors.joining(","));
    }

    /** T01 saved by dimension and being compiled for G01: C01's cells in G01's currency (USD) go to G01's SRPT, of the accounts taking part in merging (1001, not ANone). */
    @Test
    void mergeSumsTheChildrensCellsOfTheTemplateIntoTheGroup() throws Exception {
        // The third fixture, savebydim.json, is the one the submitted-report test leaves out.
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "savebydim.json");
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(101L, "G01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        DynamicObject template = new DynamicObject();
        template.set("id", 80L);
        DynamicObject report = new DynamicObject();
        report.set("template", template);
        report.set("reportstatus", "A");
        ctx.setReports(new DynamicObject[] {report});
        // The context reaches the task only through its serialized form, so it must be fully set
        // up, reports included, before this call.
        String out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + data, "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx));
        // endsWith pins customdata as the last line before "task: done", with T01 listed as the
        // template merged.
        assertTrue(out.endsWith("customdata: {successTmp=[T01], orgName=Group HQ, success=true, orgNumber=G01}\ntask: done\n"), out);
        assertTrue(cube(data, "M01").contains("G01/1001/USD/SRPT=25"), cube(data, "M01"));
        // No G01 cell may exist for account ANone, since that account is not summed into the
        // group.
        assertTrue(!cube(data, "M01").contains("G01/ANone"), cube(data, "M01"));
    }

    /** Converting group G1 (USD) and all its organisations to USD: O1 (CNY) is converted at the closing rate into IRpt, G1 itself skipped. */
    @Test
    void convertOfAGroupConvertsItsOrganisationsAndSkipsThoseAlreadyInTheTarget() throws Exception {
        Path data = J08Data.join("../../../../../002_bcm/src/test/resources/j30/J30_convert.json", "convert.json");
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(3030000000001L, "J30C"), SimpleItem.newOne(3030000000102L, "G1"),
                SimpleItem.newOne(3030000000131L, "FY2024"), SimpleItem.newOne(3030000000141L, "M_M01"), SimpleItem.newOne(3030000000151L, "MRpt"), false);
        ctx.setCvtScope("3");
        // Two currency members are given by id, CNY then USD, in the same order the rule-only test
        // uses for C01.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(3030000000161L, "CNY"), Pair.onePair(3030000000162L, "USD")));
        String out = Launcher.run("task", ReportConvertTask.class.getName(), "data:" + data,
                "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx), "onlyExecRules=false");
        // O1 is handled first, at progress 0. G1 is reached at 45 and is skipped because its
        // default currency already equals the target.
        assertTrue(out.contains("progress: 0 组织 O1 开始执行标准折算\n"), out);
        assertTrue(out.contains("progress: 45 组织 G1 默认币与目标币一致跳过折算\n"), out);
        assertTrue(out.endsWith("customdata: {msg=, orgName=Group 1, success=true, orgNumber=G1}\ntask: done\n"), out);
        // The CNY source cell stays at 1000 and the converted USD cell in IRpt is 140.00, so the
        // fixture's closing rate works out to 140.00 / 1000 = 0.14. No cell is written for G1.
        assertEquals("O1/A1/CNY/Rpt=1000,O1/A1/USD/IRpt=140.00", cube(data, "J30C"));
    }

    // J10: the merge task on a report already handed in; the conversion task running only the rules.
    /** G01's T02 report already submitted (status D): the merge task leaves it unmerged (no SRPT cell of G01) and reports T02 as not run. */
    @Test
    void submittedReportIsNotMerged() throws Exception {
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(101L, "G01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        // Only this report is handed to the task; its status is D, where the merge test's report
        // has A.
        ctx.setReports(new DynamicObject[] {J08ReportSheetsTest.report(81L, "D")});
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        String out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + data, "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx));
        assertTrue(out.contains("customdata: {number=[T02], successTmp=[], orgName=Group HQ, success=false, orgNumber=G01}"), out);
        // This reads the raw cube rather than cube(), so an SRPT cell of any entity fails the
        // test, not only one of G01.
        assertTrue(J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).noneMatch(c -> "SRPT".equals(c.getString("Process"))));
    }

    /** Only the rules, C01 from CNY to USD: IRpt's rule R97 (j08/failrule.json) runs on USD and fails; the task reports C01 failed with its message. */
    @Test
    void conversionRunningOnlyTheRulesReportsAFailingRule() throws Exception {
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(102L, "C01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        ctx.setNowPaths(Arrays.asList(Pair.onePair(263L, "CNY"), Pair.onePair(264L, "USD")));
        // failrule.json adds rule R97 to the merge fixture. With onlyExecRules=true the progress
        // line reports that rules are executed, not standard conversion.
        String out = Launcher.run("task", ReportConvertTask.class.getName(), "data:" + J08Data.join("merge.json", "failrule.json"),
                "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx), "onlyExecRules=true");
        assertTrue(out.contains("progress: 0 组织 C01 开始执行规则\n"), out);
        // The message ends in its own newline, which sits inside the braces before ", orgName".
        assertTrue(out.endsWith("customdata: {msg=Error: R97 IRpt USD C01 (script#1)\n, orgName=Company A, success=false, orgNumber=C01}\ntask: done\n"), out);
    }
}

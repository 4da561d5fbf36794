/*
 * Drives the upper-level check list, its note dialog, the check formula import, the check main
 * page and the check layout through Launcher runs over JSON data files. Each test asserts on the
 * run's text output and on the data file the run wrote back. Shared helpers build the arguments:
 * checkPage opens the main page for C01, RECHECK re-checks report 501, note opens the note dialog,
 * and checkJob runs a check in three runs (page, task, page again) on the same file. Tests that
 * change data before a run read the file, edit the JSON and write it back first.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.check.task.ActionCheckTask;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.check.CheckMainPagePlugin;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.formplugin.checkupchk.CheckedNoteEditPlugin;
import kd.fi.bcm.j13.J13Data;

/** J14: the list of upper-level check results, notes on them (bcm_chknoteedit, as the lists open it) and the import of check formulas. */
class J14ChecksTest {

    /**
     * Opens the note dialog on report id with the model filter and runs the given steps after it;
     * answers the run's output.
     */
    private static String note(Path data, long id, String... steps) {
        // Eight fixed entries followed by the caller's steps, so the array must be sized 8 +
        // steps.length; with no steps the dialog is only opened.
        String[] args = new String[8 + steps.length];
        // The fixed part: form key, plugin, data file, app, model 1, the report id and a filter on
        // model 1.
        System.arraycopy(new String[] {"form", "bcm_chknoteedit", CheckedNoteEditPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:id=" + id, "param:filter=[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]"}, 0, args, 0, 8);
        // Steps go after the fixed eight in the caller's order, since each acts on the state the
        // earlier ones leave.
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    /**
     * Reads the data file again on every call, so it sees what the last run wrote; get() throws if
     * no report has the id, which fails the test.
     */
    private static JSONObject report(Path data, long id) throws Exception {
        return J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == id).findFirst().get();
    }

    /**
     * Opening report 501 fills both sides and their difference; saving a note stores it and moves
     * the report's chkresulttype to 1.
     */
    @Test
    void noteSavedPassesTheReportThatNeedsOne() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = note(data, 1000000000501L, "set:note=Explained", "item:bar_save");
        // 100 minus 90 gives 10: the dialog shows both sides and the difference before anything is
        // saved.
        assertTrue(out.contains("setValue: leftresult = 100\nsetValue: rightresult = 90\nsetValue: result = 10\n"), out);
        // endsWith makes the success notice the run's last output line.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("Explained", report(data, 1000000000501L).getString("note"));
        assertEquals(1, report(data, 1000000000501L).getIntValue("chkresulttype"), "note-and-report check passes once noted");
    }

    /** C01's check status of template 301 is kept in two currencies; the note that passes report 501 passes both rows. */
    @Test
    void noteSavedPassesTheCheckStatusInEveryCurrency() throws Exception {
        // Makes formula setting 0 apply to template 301 and adds one status row per currency for
        // C01 under that template.
        Path data = J08Data.model("chkimport.json", "chknote.json");
        JSONObject all = J08Data.read(data);
        // multitemplate is replaced with a one-element list naming template 301.
        all.getJSONArray("bcm_chkformulasetting").getJSONObject(0).put("multitemplate",
                JSONArray.parse("[{\"fbasedataid\":{\"_entity\":\"bcm_templateentity\",\"id\":301}}]"));
        JSONArray status = new JSONArray();
        // Ids are 700 plus the currency, so the rows are 963 and 964; both start with
        // checkedstatus 3 and chkresult 3.
        for (long currency : new long[] {263, 264}) {
            status.add(JSONObject.parseObject("{\"id\":" + (700 + currency) + ",\"model\":1,\"scenario\":221,\"year\":231,\"period\":241,"
                    + "\"org\":{\"_entity\":\"bcm_entitymembertree\",\"id\":102},\"tmp\":{\"_entity\":\"bcm_templateentity\",\"id\":301},"
                    + "\"process\":{\"_entity\":\"bcm_processmembertree\",\"id\":276},\"currency\":" + currency + ",\"checkedstatus\":3,\"chkresult\":3}"));
        }
        // bcm_status is replaced as a whole and the JSON written back before the run, so the
        // dialog reads exactly these two rows.
        all.put("bcm_status", status);
        Files.write(data, all.toJSONString().getBytes("UTF-8"));
        assertTrue(note(data, 1000000000501L, "set:note=Explained", "item:bar_save").endsWith("showSuccessNotification: 保存成功。\n"));
        // Both rows end with checkedstatus 2, so the save reaches every currency's row, not only
        // the first one.
        assertEquals("[2, 2]", J08Data.read(data).getJSONArray("bcm_status").stream().map(r -> ((JSONObject) r).get("checkedstatus")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Changing the note and paging with bar_next asks nextOrSave first; answering Yes saves the
     * changed note before the page moves.
     */
    @Test
    void aChangedNoteIsOfferedForSavingBeforePaging() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = note(data, 1000000000501L, "set:note=Draft", "item:bar_next", "confirm:nextOrSave=Yes");
        // The confirm and the success notice must be the last two output lines, in that order.
        assertTrue(out.endsWith("showConfirm: 当前批注已改变，是否需要保存？ [nextOrSave]\nshowSuccessNotification: 保存成功。\n"), out);
        assertEquals("Draft", report(data, 1000000000501L).getString("note"));
    }

    /**
     * A single run opens 501's note through its hyperlink, ticks 501 and 502 and force-passes
     * them, then ticks 504 and recovers it.
     */
    @Test
    void checkListOpensNotesForcesUnpassedReportsAndRecoversForcedOnes() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        // The closed step hands the force-pass dialog's answer back as a serialized string, which
        // becomes the forced report's note.
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231", "set:period=241",
                "set:cslscheme=3", "hyperlink:billlistap=note,bcm_chkreport:1000000000501",
                "select:billlistap=bcm_chkreport:1000000000501,1000000000502", "item:bar_pass",
                "closed:bcm_chkforcepassnote=\"" + ObjectSerialUtil.toByteSerialized("Agreed with auditor") + "\"",
                "select:billlistap=bcm_chkreport:1000000000504", "item:bar_recover");
        assertTrue(out.contains("showForm: bcm_chknoteedit {filter="), out);
        // The note dialog is opened with the list's scheme 3 and report id 501 beside the filter.
        assertTrue(out.contains("cslschemeId=3, isContainReadOnlyOrg=false, id=1000000000501, KEY_MODEL_ID=1}"), out);
        assertTrue(out.contains("showForm: bcm_chkforcepassnote\nshowSuccessNotification: 强制通过成功,此操作仅对状态为“不通过”的报告生效。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 恢复成功。\n"), out);
        // only the unpassed one of the two is forced, with the note; the forced one without a note goes back to unpassed
        assertEquals("Agreed with auditor", report(data, 1000000000501L).getString("note"));
        // 501 is forced (4) and gets the note, while 502 keeps type 1, as the notice says forcing
        // acts only on unpassed reports.
        assertEquals(4, report(data, 1000000000501L).getIntValue("chkresulttype"));
        assertEquals(1, report(data, 1000000000502L).getIntValue("chkresulttype"));
        // 504 had been forced without a note; recovering it sets its type to 2.
        assertEquals(2, report(data, 1000000000504L).getIntValue("chkresulttype"));
    }

    /**
     * From 501, three bar_next clicks walk the cached id list 501, 504, 502. The third click finds
     * no next and warns that the last one was reached.
     */
    @Test
    void pagingWalksTheEnabledFormulasReportsAndForcedPassNeedsANote() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = note(data, 1000000000501L, "item:bar_next", "item:bar_next", "item:bar_next");
        // The order in ids is the page's own, not ascending ids: 504 sits between 501 and 502.
        assertTrue(out.startsWith("pageCache.put: ids = [1000000000501,1000000000504,1000000000502]\n"), out);
        // curids must be 502 right before the warning, so the page stays on the last report
        // instead of wrapping round.
        assertTrue(out.endsWith("pageCache.put: curids = 1000000000502\nshowTipNotification: 已经到达最后一条。\n"), out);
        // 504 is a forced report without a note; saving it unchanged is refused.
        out = note(data, 1000000000504L, "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 强制通过的报告，批注不能为空。\n"), out);
    }

    /**
     * Imports formula rows from a JSON file into bcm_chkformulasetting. Row 1 is refused for an
     * unknown scheme MX, row 2 because its range lacks a scenario or entity scope, and only CK10
     * is saved.
     */
    @Test
    void checkFormulasImportedWithTheirRangeAndBadRowsRefused() throws Exception {
        Path data = J08Data.model("chkimport.json");
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", "src/test/resources/j08/chkimport-rows.json",
                "data:" + data);
        assertTrue(out.contains("row 1: [体系[MX]不存在，请检查]\nrow 2: [编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”]\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_chkformulasetting");
        // One saved row shows that the refused rows wrote nothing.
        assertEquals(1, saved.size());
        JSONObject ck = saved.getJSONObject(0);
        assertEquals("CK10", ck.getString("number"));
        assertEquals("V(\"A.1001\")>0", ck.getString("vformula"));
        // The range text has three parts (scenario, valid entities and BP), matching the three
        // memberrange entries checked next.
        assertEquals("S:[Actual];ValidEntities:[C01];BP:[ERpt];", ck.getString("vrangetxt"));
        assertEquals(3, ck.getJSONArray("memberrange").size());
    }

    /** The check main page: check-and-offset actions want the "after adjustment" process (ARPT) and switch to it; detail needs a record. */
    @Test
    void checkActionsWantTheAdjustedProcessAndARecord() throws Exception {
        // j13's check records are joined in; model 1001 and createtype "1" are the page's start
        // for all four runs below.
        Path data = J08Data.join("../j13/checkrecord.json");
        String page = "form bcm_checkmainpage " + CheckMainPagePlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1001 init:createtype=\"1\" ";
        // With the page's default process, btn_checkandadjust moves the process to ARPT and says
        // so.
        String adjust = Launcher.run((page + "item:btn_checkandadjust").split(" "));
        assertTrue(adjust.contains("setValue: process = ARPT\n"), adjust);
        assertTrue(adjust.endsWith("\nshowTipNotification: 过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。\n"));
        // btn_diffprocess only tells the user; it does not change the process.
        assertTrue(Launcher.run((page + "item:btn_diffprocess").split(" ")).endsWith("showTipNotification: 过程为合并调整后才可对账抵销\n"));
        // detail_report with no record selected stops at the request for one; btn_oldcheck opens
        // bcm_checkrecordlist at once.
        assertTrue(Launcher.run((page + "item:detail_report").split(" ")).endsWith("showTipNotification: 请选择对账记录\n"));
        assertTrue(Launcher.run((page + "item:btn_oldcheck").split(" ")).endsWith("showForm: bcm_checkrecordlist\n"));
    }

    /**
     * Batch difference handling on the page opened for one organisation (its view, scenario, year and period handed in): a record of an
     * organisation whose data period is closed stops the batch, records not confirmed by hand are refused, and a confirmed one is run by
     * the check engine, which reports the organisation has no check template in force.
     */
    @Test
    void batchDifferenceHandlingWantsOpenPeriodsHandConfirmedRecordsAndATemplate() throws Exception {
        // The page string ends with the select prefix, so each run appends record ids and a button
        // straight after it.
        String page = checkPage(J08Data.model("cslscheme.json", "check.json")) + "select:billlistap=bcm_checkrecord:";
        // 7011 and 7012 together: C02's data period is not open, so the batch stops and names C02.
        assertTrue(Launcher.run((page + "7011,7012 item:btn_batchfetchbig").split(" ")).endsWith("showTipNotification: 如下组织没有开启数据期间：C02\n"));
        // 7013 is refused because only hand-confirmed records of enabled templates may be batch
        // handled.
        assertTrue(Launcher.run((page + "7013 item:btn_batchfetchzero").split(" "))
                .endsWith("showTipNotification: 只能对手工确认且启用状态的对账模板对应的对账记录进行批量差异处理。\n"));
        // 7011 alone passes both earlier checks and reaches the engine, which finds no template in
        // force for C01; that tip ends with an empty line.
        String out = Launcher.run((page + "7011 item:btn_batchfetchbig").split(" "));
        assertTrue(out.endsWith("showTipNotification: 如下组织没有分配已启用且适用当前有效期间的对账模板：C01\n\n"), out);
    }

    /** C01 and C02 under G01 with check template CT01 (receivable 1001 against payable ANone) assigned to G01 and below, their amounts in the cube. */
    static Path checkData(String... more) throws Exception {
        // The five base files always come first and the caller's extra files are appended through
        // Stream.concat, so with no arguments only these five are used.
        String[] files = {"cslscheme.json", "check.json", "checkroot.json", "sheet.json", "checktmpl.json"};
        return J08Data.model(java.util.stream.Stream.concat(Arrays.stream(files), Arrays.stream(more)).toArray(String[]::new));
    }

    /**
     * The check button on the page opened with its template (as the offset page opens it): the job it dispatches is run as the scheduler
     * runs it, and its end is handed back to the page; answers the page's output.
     */
    static String checkJob(String page, Path data, String button) {
        // First run: the page with template CT01 presses the button; the output's bos_jobform line
        // names ActionCheckTask, and its params are captured as one group.
        String out = Launcher.run((page + "param:checkImpdNumber=CT01 item:" + button).split(" "));
        Matcher job = Pattern.compile("showForm: bos_jobform \\{taskClassname=" + ActionCheckTask.class.getName() + ", params=\\{(.*)}}\n").matcher(out);
        assertTrue(job.find(), out);
        // Second run: the task itself on the same data file. Removing the commas from the params
        // turns "a=1, b=2" into "a=1 b=2", so after the split each key=value becomes one argument;
        // a value holding a comma or space would break this.
        String done = Launcher.run(("task " + ActionCheckTask.class.getName() + " data:" + data + " " + job.group(1).replace(",", "")).split(" "));
        // The task's customdata carries the check result, the organisations whose period is not
        // open, and the success flag, as groups 1, 2 and 3.
        Matcher end = Pattern.compile("customdata: \\{executeCheckRes=(\\S+), permInfo=, message=.*, unOpenPeriodOrg=(\\S+), success=(\\w+)").matcher(done);
        assertTrue(end.find(), done);
        // Rebuilds the job's end: success as a Boolean, the other two as strings, placed as data
        // inside a taskinfo whose taskEnd is true.
        String result = new JSONObject().fluentPut("success", Boolean.valueOf(end.group(3))).fluentPut("executeCheckRes", end.group(1))
                .fluentPut("unOpenPeriodOrg", end.group(2)).toJSONString();
        String taskInfo = new JSONObject().fluentPut("taskEnd", true).fluentPut("data", result).toJSONString();
        // Third run: a fresh page on the same data gets the task end through
        // closed:actionchecktaskclose, and its output is what callers assert on. The JSON goes
        // through the space split too, so it must contain no spaces.
        return Launcher.run((page + "closed:actionchecktaskclose=" + new JSONObject().fluentPut("taskinfo", taskInfo)).split(" "));
    }

    /** The cube's cells of the elimination process EICA, as "entity/account=amount". */
    private static String eliminated(Path data) throws Exception {
        // Reads cube M01 from the data's _olap section, keeps process EICA and writes each cell as
        // entity/account=integer amount, sorted so write order does not matter.
        return J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).filter(c -> "EICA".equals(c.getString("Process")))
                .map(c -> c.getString("Entity") + "/" + c.getString("Account") + "=" + c.getBigDecimal("FMONEY").intValue()).sorted().collect(java.util.stream.Collectors.toList()).toString();
    }

    /** The check record the job wrote (the data's own are 7011 to 7013). */
    private static JSONObject newRecord(Path data) throws Exception {
        // findFirst takes the first such record in the file, so with several new records only one
        // is checked.
        return J08Data.read(data).getJSONArray("bcm_checkrecord").stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") > 8000)
                .findFirst().get();
    }

    /** The check of C01 sets C01's receivable from C02 (100) against C02's payable to C01 (80): one record for G01, difference 20. */
    @Test
    void checkJobRecordsTheDifferenceBetweenBothSides() throws Exception {
        // Base data only, no extra files.
        Path data = checkData();
        String out = checkJob(checkPage(data), data, "btn_check");
        assertTrue(out.contains("showTipNotification: 对账完成。\n"), out);
        JSONObject record = newRecord(data);
        // entity 101 is G01 and myentity 102 is C01 (the ids checkPage and its G01 variant use);
        // 100 plus -80 gives the difference 20.
        assertEquals("101 102/103 100/-80 20", record.get("entity") + " " + record.get("myentity") + "/" + record.get("oppositeentity") + " "
                + record.get("myecmoney") + "/" + record.get("opecmoney") + " " + record.getBigDecimal("cvtdifmoney").intValue());
    }

    /** The record set back to hand confirmation (btn_unaudit) is eliminated by batch difference handling: an audited journal, both sides in the cube under EICA. */
    @Test
    void batchDifferenceHandlingEliminatesTheUnconfirmedRecord() throws Exception {
        Path data = checkData();
        // The check job writes the record that the next run unaudits.
        checkJob(checkPage(data), data, "btn_check");
        // The record id is read from the data file between runs. btn_unaudit and btn_batchfetchbig
        // then act on it in the same run.
        String out = Launcher.run((checkPage(data) + "param:checkImpdNumber=CT01 select:billlistap=bcm_checkrecord:" + newRecord(data).getLongValue("id")
                + " item:btn_unaudit item:btn_batchfetchbig").split(" "));
        assertTrue(out.contains("showSuccessNotification: 批量差异处理完成\n"), out);
        // Status "3" on the first journal is what the test's comment calls audited.
        assertEquals("3", J08Data.read(data).getJSONArray("bcm_rptadjust").getJSONObject(0).getString("status"));
        // C01's 100 on account 1001 is eliminated as -100 under G01_C01, and C02's side on ANone
        // as -80 under G01_C02.
        assertEquals("[G01_C01/1001=-100, G01_C02/ANone=-80]", eliminated(data));
    }

    /** btn_checkandadjust on the consolidation node G01 (check-and-eliminate report, CM022 on): the record is eliminated by the check itself. */
    @Test
    void checkAndEliminateOnTheGroupEliminatesTheRecordAtOnce() throws Exception {
        // cm022.json is appended to the base files for this test only.
        Path data = checkData("cm022.json");
        // Moves the page to G01 by swapping C01's id and number in the myorg JSON; the search text
        // must match checkPage's exactly, or nothing is replaced.
        String page = checkPage(data).replace("\"102\",\"number\":\"C01", "\"101\",\"number\":\"G01") + "init:createtype=\"1\" ";
        assertTrue(checkJob(page, data, "btn_checkandadjust").contains("showTipNotification: 对账完成。\n"));
        JSONObject record = newRecord(data);
        // The record ends with status 2 and isautoelim 1, and its adjustnumber equals the number
        // of the first journal in the file, the one the check wrote.
        assertEquals("2/1 " + J08Data.read(data).getJSONArray("bcm_rptadjust").getJSONObject(0).getString("number"),
                record.getString("status") + "/" + record.getString("isautoelim") + " " + record.getString("adjustnumber"));
        // Same cells as batch handling gives, so eliminating at check time and eliminating
        // afterwards reach the same cube.
        assertEquals("[G01_C01/1001=-100, G01_C02/ANone=-80]", eliminated(data));
    }

    /** A check the engine refuses (one elimination account, not one for offsetting) ends with the engine's reason on the page instead of 对账完成。 */
    @Test
    void aRefusedCheckShowsTheEnginesReason() throws Exception {
        Path data = checkData();
        JSONObject store = J08Data.read(data);
        // Removes the template's elimination detail for member 211 and writes the file back before
        // the job runs.
        store.getJSONArray("bcm_checktmpl_eldetail").removeIf(d -> ((JSONObject) d).getIntValue("memberid") == 211);
        Files.write(data, store.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String out = checkJob(checkPage(data), data, "btn_check");
        // The engine's reason must reach the page through the job's end, in place of the
        // completion tip.
        assertTrue(out.contains("showErrorNotification: 对账模板CT01第1行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。\n"), out);
    }

    /** The check main page as opened for organisation C01 (its view, scenario, year and period handed in). */
    static String checkPage(Path data) {
        // Ends with a space so callers can append steps directly. myorg's JSON must hold no
        // spaces, which is why the name is written Company_A, since the string is split on spaces.
        return "form bcm_checkmainpage " + CheckMainPagePlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1"
                + " param:modelId=1 param:cslscheme=3 param:scenarioId=221 param:yearId=231 param:periodId=241 field:model=bcm_model"
                + " field:cslscheme=bcm_cslscheme field:scenario=bcm_scenemembertree field:year=bcm_fymembertree field:period=bcm_periodmembertree"
                + " param:myorg={\"id\":\"102\",\"number\":\"C01\",\"name\":{\"zh_CN\":\"Company_A\"}} ";
    }

    /** Unconfirming a record on the check main page (a check template picked) sets it back to automatic elimination, difference mode 3. */
    @Test
    void unconfirmedRecordGoesBackToAutomaticElimination() throws Exception {
        Path data = J08Data.model("cslscheme.json", "check.json");
        // Template 8001 is picked before record 7011 is selected and unaudited.
        Launcher.run((checkPage(data) + "set:checktmp=8001 select:billlistap=bcm_checkrecord:7011 item:btn_unaudit").split(" "));
        JSONObject record = J08Data.read(data).getJSONArray("bcm_checkrecord").getJSONObject(0);
        // The first record is confirmed to be 7011 first, so the checks on diffmode and isautoelim
        // are about the right record.
        assertEquals(7011, record.getIntValue("id"));
        assertEquals("3", record.getString("diffmode"));
        assertEquals("1", record.getString("isautoelim"));
    }

    /** Re-checking a report of the list (organisation C01 picked in its tree) runs only where C01's data period is open, else C01 is skipped. */
    /** The check list re-checking report 501 (CK01 of C01, organisation C01 picked in its tree); the data file follows. */
    static final String RECHECK = "form bcm_chkupchkreport " + CheckUpChkReportPlugin.class.getName() + " app:bcm param:KEY_MODEL_ID=1 field:model=bcm_model"
            + " field:cslscheme=bcm_cslscheme field:scenario=bcm_scenemembertree field:year=bcm_fymembertree field:period=bcm_periodmembertree"
            + " field:process=bcm_processmembertree[] set:scenario=221 set:year=231 set:period=241 set:cslscheme=3 cache:entityselectedNodeId=102"
            + " select:billlistap=bcm_chkreport:1000000000501 item:bar_recheck data:";

    /**
     * The first data lacks cslscheme.json and check.json, and C01 is skipped for its period; with
     * them added the recheck completes.
     */
    @Test
    void recheckRunsOnlyWhereTheDataPeriodIsOpen() throws Exception {
        // RECHECK ends with "data:", so the data path appended here completes that argument.
        String out = Launcher.run((RECHECK + J08Data.model("chkimport.json", "chknote.json")).split(" "));
        assertTrue(out.contains("showErrorNotification: 组织C01已经跳过勾稽检查,具体原因: [C01]数据期间已关闭或未开启，无法进行操作。\n"), out);
        out = Launcher.run((RECHECK + J08Data.model("chkimport.json", "chknote.json", "cslscheme.json", "check.json")).split(" "));
        assertTrue(out.contains("showSuccessNotification: 勾稽检查完成。\n"), out);
    }

    /** The check summary of a consolidation node (G01) opens with the page's view, scenario, year and period, for a user with the model's permission only. */
    @Test
    void checkSummaryOpensForAConsolidationNodeTheUserMayUse() throws Exception {
        // The same steps run twice, on two data sets, against the page moved to G01.
        String steps = "set:checktmp=8001 item:sum_report";
        String page = checkPage(J08Data.model("cslscheme.json", "check.json")).replace("\"102\",\"number\":\"C01", "\"101\",\"number\":\"G01");
        // Without checkroot.json the user has no right on G01, so G01 is skipped and the node is
        // refused.
        assertTrue(Launcher.run((page + steps).split(" ")).endsWith("showTipNotification: 当前用户对组织 G01 无权,已跳过上述组织的操作。\n"
                + "showErrorNotification: 本方单位请选择有效的合并节点。\n"));
        // replaceFirst swaps only the data argument, keeping the G01 organisation set above.
        page = page.replaceFirst("data:\\S*", "data:" + J08Data.model("cslscheme.json", "check.json", "checkroot.json"));
        String out = Launcher.run((page + steps).split(" "));
        // The summary opens in the parent page, with the page's scheme, scenario, year, period and
        // model passed on.
        assertTrue(out.contains("parent.showForm: bcm_checksumreport {"), out);
        assertTrue(out.contains("cslschemeId=3, KEY_YEAR_ID=231, KEY_PERMCLASSORG=null, checkParam="), out);
        assertTrue(out.contains(", KEY_SCENARIO_ID=221, KEY_PERIOD_ID=241, KEY_MODEL_ID=1, createtype=null}\n"), out);
    }

    // J14: the check main page.
    /**
     * The organisation picker's answer (G01 and all below it) is the page's own value change: its handler remembers the pick in the
     * user's selection and offers the check templates assigned to G01 (CT01, 8001) preselected.
     */
    @Test
    void pickedOrganisationIsRememberedAndPreselectsTheTemplatesAssignedToIt() throws Exception {
        Path data = checkData();
        // click:myorg opens the organisation picker; the picker's answer is added as its own
        // argument below.
        String[] page = (checkPage(data) + "param:checkImpdNumber=CT01 click:myorg").split(" ");
        // The answer is added after the split because its JSON holds a space ("Group HQ") and
        // would break apart.
        String[] steps = Arrays.copyOf(page, page.length + 1);
        steps[page.length] = "closed:myorg=coll:[{\"a\":\"\",\"b\":\"\",\"number\":\"G01\",\"name\":\"Group HQ\",\"id\":\"101\",\"scope\":\"50\",\"pid\":\"\"}]";
        String out = Launcher.run(steps);
        String picked = out.substring(out.indexOf("showForm: bcm_mulmemberf7base_tem {"));
        // After the pick the template field is set to all, cleared, then set to 8001, in that
        // order.
        assertTrue(picked.contains("setValue: myorg = Group HQ的所有下级_含自己\nsetValue: checktmp = all\nsetValue: checktmp = null\nsetValue: checktmp = 8001,\n"), out);
        // The user's saved selection holds scope 50 and id 101 as numbers, although the picker
        // answered them as strings.
        assertEquals("{\"check-myorglist\":[{\"scope\":50,\"pid\":\"\",\"id\":101}]}",
                J08Data.read(data).getJSONArray("bcm_userselect").getJSONObject(0).getString("config"));
    }

    /**
     * The matrix view (reporttype 2) of the check records made by the page (createtype 1) after the check of C01: C02's row against
     * C01's column holds the difference 20. j08/checkorgs.json types the records' organisations as the host's metadata does.
     */
    @Test
    void matrixShowsTheCheckedDifferenceBetweenBothSides() throws Exception {
        // checkorgs.json is added so the records' organisations have the types the matrix reads.
        Path data = checkData("checkorgs.json");
        // The check writes the record that the matrix run then reads.
        checkJob(J14ChecksTest.checkPage(data), data, "btn_check");
        // A new run on the written data: reporttype 2 turns the matrix view on.
        String out = Launcher.run((checkPage(data) + "param:checkImpdNumber=CT01 init:createtype=\"1\" set:reporttype=2").split(" "));
        // Searching only after matrixshow becomes visible ties the cells to the matrix. Row 0 and
        // column 0 hold the headers; C02 is row 2, C01 column 1, and their cell holds 20.00.
        assertTrue(out.substring(out.indexOf("setVisible: [matrixshow] = true")).contains("report.updataValue[[{r=0, v=本方单位, c=0}, {r=1, v=对方单位, c=0}, "
                + "{r=2, v=C02-Company B, c=0}, {r=0, v=C01-Company A, c=1}, {r=2, v=20.00, c=1}]]\n"), out);
    }

    /** Check-and-eliminate asked under another process (Rpt): the page moves its process to ARPT, whose change handler re-offers the templates, and says so. */
    @Test
    void checkAndEliminateOutsideTheAdjustedProcessMovesThePageThere() throws Exception {
        // The process is set to Rpt before the button is pressed.
        String out = Launcher.run((checkPage(J14ChecksTest.checkData()) + "param:checkImpdNumber=CT01 set:process=Rpt item:btn_checkandadjust").split(" "));
        // lastIndexOf takes the move made by the button, so the template resets that follow it are
        // checked in order.
        String moved = out.substring(out.lastIndexOf("setValue: process = ARPT\n"));
        assertTrue(moved.startsWith("setValue: process = ARPT\nsetValue: checktmp = all\nsetValue: checktmp = null\nsetValue: checktmp = 8001,\n")
                && moved.endsWith("showTipNotification: 过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。\n"), out);
    }

    /** Another scenario clears year, period and organisation; the organisation's own handler drops the picked organisations, so the check asks for one. */
    @Test
    void anotherScenarioDropsThePickedOrganisation() throws Exception {
        // Scenario 220 differs from the page's 221; year and period are set again afterwards, yet
        // the organisation stays cleared.
        String out = Launcher.run((checkPage(J14ChecksTest.checkData())
                + "param:checkImpdNumber=CT01 set:scenario=220 set:year=231 set:period=241 item:btn_check").split(" "));
        // The organisation field and both myorg cache entries are removed, and btn_check then asks
        // for an organisation.
        assertTrue(out.contains("setValue: myorg = null\npageCache.remove: myorgCache\npageCache.remove: myorg\n")
                && out.endsWith("showTipNotification: 请输入“本方单位”。\n"), out);
    }

    /**
     * Re-checking C01's report of CK01 (V of 1001 equal to V of ANone, its process range ERpt; j08/chkformula.json) computes both sides
     * from the cube (70 and 60) and replaces the report with an unpassed one of difference 10.
     */
    @Test
    void recheckComputesTheFormulasSidesFromTheCube() throws Exception {
        // attotal.json and chkformula.json add the cube amounts and formula CK01 that the recheck
        // reads.
        Path data = J08Data.model("chkimport.json", "chknote.json", "cslscheme.json", "check.json", "attotal.json",
                "chkformula.json");
        assertTrue(Launcher.run((J14ChecksTest.RECHECK + data).split(" ")).contains("showSuccessNotification: 勾稽检查完成。\n"));
        // The report is found by organisation 102 (C01) rather than by id, since the recheck
        // replaces the old report.
        JSONObject report = J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> "102".equals(r.getString("org"))).findFirst().get();
        // 70 minus 60 gives 10, so the report is unpassed (type 2) and points at formula
        // 1000000000101.
        assertEquals("70/60/10/2/1000000000101", report.getString("leftresult") + "/" + report.getString("rightresult") + "/"
                + report.getString("calcresultexpr") + "/" + report.getString("chkresulttype") + "/" + report.getString("chkformula"));
    }

    // J14: the check main page's smart notice, the check layout's dragged columns, the upper-level check list's export and process list, the note dialog's quit.
    /** btn_smartnotice: without a ticked record it asks for one; with record 7001 ticked the smart notice page opens on it. */
    @Test
    void smartNoticeOpensOnTheTickedCheckRecords() throws Exception {
        // btn_smartnotice is pressed once before and once after ticking 7001, so one run checks
        // both the refusal and the opening.
        String out = Launcher.run("form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin", "data:" + J13OffsetSheetsTest.model1001(), "app:bcm",
                "param:KEY_MODEL_ID=1001", "init:createtype=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:currency=bcm_currencymembertree", "init:model=1001", "init:scenario=1201", "init:year=1301",
                "init:period=1401", "init:currency=1801", "item:btn_smartnotice", "select:billlistap=bcm_checkrecord:7001", "item:btn_smartnotice");
        assertTrue(out.contains("showTipNotification: 请至少选择一条对账记录。\n"), out);
        // The opened page gets only the ticked id, 7001.
        assertTrue(out.endsWith("showForm: bcm_checksmartnotice {KEY_MODEL_ID=1001, checkRecordIds=[7001]}\n"), out);
    }

    /** drop: the difference-mode column dragged onto the hidden area and the credit column dragged before the debit one are saved so on confirm. */
    @Test
    void draggedColumnsAreSavedHiddenAndReordered() throws Exception {
        // A fresh copy of j13's model.json, so the layout saved on confirm is read from it
        // afterwards.
        Path data = J13Data.copy("model.json");
        String out = Launcher.run("form", "bcm_checktmpllayout", "kd.fi.bcm.formplugin.check.CheckTmplLayoutPlugin", "data:" + data, "param:KEY_MODEL_ID=1001",
                "custom:show=drop,[\"hide\",\"diffmode\"]", "custom:show=drop,[\"entrydebit\",\"entrycredit\"]", "click:btn_confirm");
        // Neither drop may raise a tip or an exception, unlike the must-show and fixed-order
        // cases.
        assertTrue(!out.contains("showTipNotification") && !out.contains("exception"), out);
        JSONObject layout = J13Data.read(data).getJSONArray("bcm_checktmpllayout").getJSONObject(0);
        String columns = layout.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .filter(c -> c.getBooleanValue("isshow")).sorted((a, b) -> a.getIntValue("sortorder") - b.getIntValue("sortorder"))
                .map(c -> c.getString("columnnumber")).collect(Collectors.joining(","));
        // diffmode is gone from the shown list and entrycredit now comes before entrydebit; every
        // other column keeps its place.
        assertEquals("myentity,oppositeentity,entrymyaccount,entryopaccount,entrycredit,entrydebit,entrymycvtmoney,entryopcvtmoney,cvtdifmoney", columns);
        // The hidden columns are exactly diffmode.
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
        // The export hands back a download key; the workbook is read from the temp file cache
        // under that key.
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the workbook after it is read.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (Row row : book.getSheetAt(0)) {
                // Each cell is formatted as shown text followed by a space, and each row ends with
                // "|", so the expected row reads organisation, formula text, left 100, right 90
                // and the fixed dimension.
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
        // The process picker is filtered to ids 277, 278 and 279 and nothing else.
        assertTrue(out.endsWith("f7: process bcm_processmembertree {} [id in [277, 278, 279]] []\n"), out);
    }

    /** bar_quit: a changed note asks to be saved; No closes the dialog and the stored note stays as it was. */
    @Test
    void quittingAChangedNoteWithoutSavingKeepsTheStoredOne() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        // Changing the note, then quitting and answering No to quitOrSave, closes without saving.
        String out = Launcher.run("form", "bcm_chknoteedit", "kd.fi.bcm.formplugin.checkupchk.CheckedNoteEditPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:id=1000000000501", "param:filter=[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]", "set:note=Draft",
                "item:bar_quit", "confirm:quitOrSave=No");
        assertTrue(out.contains("showConfirm: 当前批注已改变，是否需要保存？ [quitOrSave]\n"), out);
        // The stored note is still the empty string from chknote.json.
        assertEquals("", J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == 1000000000501L).findFirst().get().getString("note"));
    }
}

/*
 * Covers the working-paper designer (bcm_wptemplate with WorkPaperTemplatePlugin) and its query
 * page (bcm_wpqueryanalysis with WorkPaperQueryAnalysisPlugin) through Launcher transcripts.
 * Builders are shared with the other J12 tests. template makes a bare TemplateModel for model 1.
 * designer and designerOn play the layout dialog's answer: a Tuple of the laid-out template, the
 * sheet and "0" under callBack4DimSetting. paper opens the query page on paper template 81 for
 * year 231, period 241 and scenario 221. Tests that need other stored data read the data file,
 * change it and write it back before the run.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;

/** J12: the working-paper designer's base information (bar_info) and layout (btn_dimsetting, then the client's sheet) actions; a paper's debit and credit columns. */
class J12WorkingPapersTest {

    /**
     * The client's empty sheet named Paper, 2000 rows by 52 columns, played as the reply to
     * actionGetSpreadJson.
     */
    private static final String SHEET = "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"Paper\":{\"name\":\"Paper\",\"rowCount\":\"2000\","
            + "\"columnCount\":\"52\",\"data\":{\"dataTable\":{}}}}}";

    /**
     * A new (not old-style) template of model 1 with data unit "1" and no areas. A designer opened
     * on it alone has no layout.
     */
    static TemplateModel template(String number, String name) {
        TemplateModel template = new TemplateModel();
        template.setModelId(1L);
        template.setIsOldTemplate(false);
        template.setNumber(number);
        template.setName(name);
        template.setDataUnit("1");
        return template;
    }

    @Test
    void baseInformationIsEditedInItsDialogAndTheLayoutAskedOfTheSheet() throws Exception {
        Path data = J08Data.model();
        // bar_info opens the base information dialog and closed:callBack4BaseSetting plays its
        // answer (WP02, Receivables). btn_dimsetting asks the client for the sheet, and invoke
        // plays the reply.
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(template("WP01", "Paper")), "item:bar_info",
                "closed:callBack4BaseSetting=\"" + ObjectSerialUtil.toByteSerialized(template("WP02", "Receivables")) + "\"", "item:btn_dimsetting",
                "invoke:actionGetSpreadJson=" + SHEET);
        // The base information dialog opens on the existing template, typed as a merge working
        // paper.
        assertTrue(out.contains("showForm: bcm_templateentity {exist=true, templatetype=mergeWP, KEY_MODEL_ID=1, template_model="), out);
        // the dialog's answer (the edited template, serialized) is taken into the header
        assertTrue(out.contains("setValue: number = WP02\nsetValue: name = Receivables\n"), out);
        // the layout dialog is opened once the client hands the sheet back (callback actionGetSpreadJson)
        assertTrue(out.contains("client.invokeControlMethod: template_spread.getSpreadJson[{callback=invokeAction, invokemethod=actionGetSpreadJson}]\n"), out);
        // With no layout yet the layout dialog gets start row and column -1 and no column list.
        assertTrue(out.contains("showForm: bcm_paper_pagesetting {startcol=-1, startrow=-1, columns=null, type=0, template_model="), out);
    }

    /** A paper column shown as debit and credit (loan show) is split in two; once data is read, an account of credit direction keeps its value in the credit column only. */
    @Test
    void loanShownColumnKeepsTheValueOnTheAccountsSide() throws Exception {
        // withPaper(true, …) stores the paper with its column shown as debit and credit.
        // postman(81L) names paper template 81.
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(true, "merge.json", "mergerun.json", "loan.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L),
                "param:yearId=231", "param:periodId=241", "param:scenarioId=221", "param:schemeId=0");
        // The split column's header becomes two cells, debit in column 1 and credit in column 2.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, c=1, v=Amount借方}, {r=1, c=2, v=Amount贷方}]]\n"), out);
        // 1001 is of credit direction (借减贷加): its 30 stays in the credit column only
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=null, c=1}, {r=3, v=30, c=2}, {r=4, v=null, c=1}, {r=4, v=null, c=2}]]\n"), out);
    }

    // J12: the working-paper designer.
    /** Closing the designer after a change asks to save; Yes runs the save (which wants the layout first), and as the save was refused the next close asks again. */
    @Test
    void closingAChangedPaperAsksToSaveAndYesSaves() throws Exception {
        // One typed cell marks the template changed. The first close asks, Yes runs the save, and
        // the second close asks again.
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(template("WP01", "Paper")),
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":0,\"c\":0,\"v\":\"Title\"}]}", "close", "confirm:save_comfirm=Yes", "close");
        // Cut at the first confirm so earlier output is not matched.
        String asked = out.substring(out.indexOf("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\n"));
        // The close flag is cached right after the question. The save is refused for the missing
        // layout, so the change stays unsaved and the next close asks again.
        assertTrue(asked.startsWith("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\npageCache.put: close_window = true\n")
                && asked.endsWith("showTipNotification: 请先进行页面布局。\nshowConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\n"), out);
    }

    /**
     * The layout dialog's answer (the template with its area B3:C4 laid out by the children of the Account root, and the dialog's sheet
     * with the paper's column list) is drawn on the sheet: the column header over B2, the Account members down column A as row members.
     */
    @Test
    void layoutAnswerLaysTheRowDimensionsMembersOutUnderTheColumnHeaders() throws Exception {
        // The dimension is named Account here, so its header reads "Account Account".
        String out = designer("Account");
        // Zero-based rows 1 to 3 are sheet rows 2 to 4: header in A2 and members in A3 and A4.
        assertTrue(out.contains("template_spread.updataValue[[{r=1, c=1, v=Amount}]]\nsetValue: showtype = btn_numname\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Account, c=0}, {r=2, v=1001 1001, c=0}, {r=3, v=ANone ANone, c=0}]]\n"), out);
        // The member cells A3 and A4 are made picker cells (selectType 1), which spreadF7Click
        // later opens.
        assertTrue(out.contains("template_spread.setFListCell[{selectType=1, cell=[{r=2, c=0}, {r=3, c=0}]}]\n"), out);
    }

    /** The designer of WP01 with its layout answered (area B3:C4, rows the children of the Account root, the paper's column list), then the steps. */
    static String designer(String accountName, String... steps) throws Exception {
        return designerOn(accountName, J08Data.paperSheet(false), steps);
    }

    /** As designer, the layout answered on the given sheet. */
    static String designerOn(String accountName, String sheet, String... steps) throws Exception {
        TemplateModel template = template("WP01", "Paper");
        // The area B3:C4 with start B3 holds one row dimension, Account (id 32), whose members
        // come from bcm_accountmembertree.
        AreaRangeEntry area = new AreaRangeEntry(template);
        area.setAreaRange("B3:C4");
        area.setStartPosition("B3");
        RowDimensionEntry rows = new RowDimensionEntry(area);
        Dimension account = new Dimension();
        account.setId(32);
        account.setNumber("Account");
        account.setName(accountName);
        account.setMemberEntityNumber("bcm_accountmembertree");
        rows.setDimension(account);
        // One root member, 210 with scope 20. The layout expands it into the members the tests
        // expect, 1001 and ANone.
        Member root = new Member();
        root.setId(210);
        root.setDimension(account);
        root.setScope(20);
        rows.getMembers().add(root);
        area.addRowDimEntry(rows);
        template.addAreaRangeEntries(area);
        // The template's own sheet: Paper, 2000 by 52, compressed as the designer stores it.
        template.setSpreadJson(ObjectSerialUtil.compress4GZip("{\"sheets\":{\"Paper\":{\"rowCount\":2000,\"columnCount\":52}}}"));
        // template_model is a fresh template without areas; the laid-out one arrives only through
        // the callBack4DimSetting answer, with the given sheet and "0".
        String[] args = {"form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + J08Data.model(), "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(template("WP01", "Paper")), "field:showtype=text",
                "closed:callBack4DimSetting=\"" + ObjectSerialUtil.toByteSerialized(new Tuple<>(template, sheet, "0")) + "\""};
        // The steps are appended after the callback so they act on the laid-out designer.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    // J12: the working paper query and designer.
    /** Another period picked (February, where C01's cash holds 45): the page's filter takes it and the paper is read again for it (January's 30 gone). */
    @Test
    void periodPickedReadsThePaperAgainForIt() throws Exception {
        Path data = J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json", "period2.json");
        JSONObject store = J08Data.read(data);
        // Adds one fact to cube M01: C01's cash 1001 in period M_M02 with 45, which the period
        // pick should read.
        store.getJSONObject("_olap").getJSONArray("M01").add(JSONObject.parseObject("{\"Entity\": \"C01\", \"Account\": \"1001\", \"Scenario\": \"Actual\", \"Year\": \"FY2026\","
                + " \"Period\": \"M_M02\", \"Currency\": \"CNY\", \"Process\": \"Rpt\", \"AuditTrail\": \"EntityInput\", \"InternalCompany\": \"ICNone\", \"FMONEY\": 45}"));
        // Written back so the run reads the store with the added fact.
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241", "param:scenarioId=221",
                "param:schemeId=0", "field:bcm_periodmembertree=bcm_periodmembertree", "set:bcm_periodmembertree=242");
        // Before the pick the January value 30 is shown in row 3.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=30, c=1}, {r=4, v=null, c=1}]]\n"), out);
        // Everything from the cache removal on belongs to the pick.
        String picked = out.substring(out.indexOf("pageCache.remove: FilterDimensinInfo"));
        assertTrue(picked.contains("\"bcm_periodmembertree\":{\"number\":\"M_M02\",\"name\":\"February\",\"id\":242"), picked);
        assertTrue(picked.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=45, c=1}, {r=4, v=null, c=1}]]\n") && !picked.contains("v=30"), picked);
    }

    /** setFormula: the report-information formula the editor hands back is written into the designer's selected cell (A1) and sent to the sheet. */
    @Test
    void reportInformationFormulaLandsOnTheSelectedCell() throws Exception {
        // The plugin is given by its literal class name; it is the same class the other tests pass
        // with getName().
        String out = Launcher.run("form", "bcm_wptemplate", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin", "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(template("WP01", "Paper")),
                "spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "closed:setFormula=\"NEWRPTINFO(\\\"Org\\\",\\\"name\\\",\\\"\\\")\"");
        // The escaped quotes of the closed answer reach the cell as plain quotes, at A1 with undo
        // enabled.
        assertTrue(out.contains("client.invokeControlMethod: template_spread.setFormula[[{r=0, c=0, f=NEWRPTINFO(\"Org\",\"name\",\"\"), isUndo=true}]]\n"), out);
    }

    // J12: the working paper query's display of row members and of the column's organisation, the designer's display of row members and a row member picked in its cell.
    static String paper(String... steps) throws Exception {
        // Opens paper 81 without debit/credit columns (withPaper(false, …)), for the display and
        // clear tests.
        String[] args = {"form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241",
                "param:scenarioId=221", "param:schemeId=0"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_row_name / btn_row_numname: the row accounts are shown by name, then by number and name, and the choice kept for the tab. */
    @Test
    void rowMembersAreShownByTheChosenDisplay() throws Exception {
        String out = paper("item:btn_row_name", "item:btn_row_numname");
        // The choice is cached under a key built from template 81 and entity 102.
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_name\n"
                + "client.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account}, {r=2, c=0, v=null}, {r=3, c=0, v=Cash}, {r=4, c=0, v=None}]]\n"), out);
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_numname\n"
                + "client.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account Account}, {r=2, c=0, v=null}, {r=3, c=0, v=1001 Cash}, {r=4, c=0, v=ANone None}]]\n"), out);
    }

    /** btn_name / btn_numsimple: the column's organisation (C01, short name CA) is shown by name, then by number and short name. */
    @Test
    void columnOrganisationIsShownByTheChosenDisplay() throws Exception {
        String out = paper("item:btn_name", "item:btn_numsimple");
        // The organisation cell sits on zero-based row 2, column 1, under the Amount header.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=Company A}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=C01 CA}]]\n"), out);
    }

    /** Designer btn_name / btn_number: the row members laid out down column A (children of the Account root, in their order) are shown by name, then by number. */
    @Test
    void designerShowsTheLaidOutRowMembersByNameOrNumber() throws Exception {
        String out = designer("Accounts", "item:btn_name", "item:btn_number");
        // Cut at the name choice so the layout's own output is skipped.
        String shown = out.substring(out.indexOf("setValue: showtype = btn_name\n"));
        assertTrue(shown.startsWith("setValue: showtype = btn_name\nclient.invokeControlMethod: template_spread.updataValue[[{r=1, v=Accounts, c=0}, "
                + "{r=2, v=None, c=0}, {r=3, v=Cash, c=0}]]\n"), shown);
        assertTrue(shown.contains("setValue: showtype = btn_number\nclient.invokeControlMethod: template_spread.updataValue[["
                + "{r=1, v=Account, c=0}, {r=2, v=ANone, c=0}, {r=3, v=1001, c=0}]]\n"), shown);
    }

    /** Designer spreadF7Click on a row member cell (A3) opens the Account member picker; the member picked (1001 Cash) replaces the cell's member. */
    @Test
    void designerRowMemberPickedInItsCellF7ReplacesTheCellsMember() throws Exception {
        // spreadf7:2,0 clicks zero-based row 2, column 0 (A3). The picker's answer is Account
        // member record 212.
        String out = designer("Accounts", "spreadf7:2,0", "closed:cellF7=record:bcm_accountmembertree:212");
        assertTrue(out.contains("showForm: bos_listf7\n"), out);
        assertTrue(out.contains("pageCache.remove: f7select\n") && out.contains("client.invokeControlMethod: template_spread.updataValue[[{r=2, v=1001 Cash, c=0}]]\n"), out);
    }

    // J12: the working paper query page: a disabled paper, the rows a clear hid restored.
    /** Another period picked while the paper's template (81) has been disabled meanwhile: refused, the paper not read again. */
    @Test
    void periodOfADisabledPaperIsNotChanged() throws Exception {
        Path data = J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json", "period2.json");
        JSONObject store = J08Data.read(data);
        // Marks the store's second template record disabled (status "0") before the page opens.
        store.getJSONArray("bcm_templateentity").getJSONObject(1).put("status", "0");
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241", "param:scenarioId=221",
                "param:schemeId=0", "field:bcm_periodmembertree=bcm_periodmembertree", "set:bcm_periodmembertree=242");
        // The exception ends the run, so no new read follows.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 当前模板已被禁用\n"), out);
    }

    /** btn_clear hides the paper's rows it finds empty (kept under "hiderow"); btn_restore shows those same rows again. */
    @Test
    void restoreShowsTheRowsTheClearHid() throws Exception {
        String out = paper("item:btn_clear", "item:btn_restore");
        // 26 is the length of "pageCache.put: hiderow = [". The slice up to the next "]" is the
        // cached row list, joined by commas.
        String hidden = out.substring(out.indexOf("pageCache.put: hiderow = [") + 26, out.indexOf("]", out.indexOf("pageCache.put: hiderow = [")));
        // The cache has no space after commas while the client call does, so a cached "2,4" is
        // looked for as "rows=[2, 4]".
        assertTrue(!hidden.isEmpty() && out.contains("report.setRowsVisible[{rows=[" + hidden.replace(",", ", ") + "], value=false, si=0}]\n"), out);
        // Searched only from the last setColumnsVisible call on, so the clear's own hiding output
        // earlier in the transcript is not matched.
        assertTrue(out.substring(out.lastIndexOf("report.setColumnsVisible")).contains("report.setRowsVisible[{rows=[" + hidden.replace(",", ", ") + "], value=true, si=0}]\n"), out);
    }
}

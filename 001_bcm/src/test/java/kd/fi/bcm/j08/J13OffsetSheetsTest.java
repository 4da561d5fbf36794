/*
 * Opens the consolidation forms through Launcher.run with step strings, then checks the printed
 * log of page actions and, for the save tests, the records written back to the data file.
 * offsetDraft is the shared entry point used by the other J13 classes. It builds an AdjustModel
 * for model 1001 with two sheet dimensions (Entity, Account) and five fixed members, serializes it
 * into the adjust_model parameter and opens the offset entry form. model1001 assembles the data
 * files. offsetTemplate and the tree test open the template page of model 1 on data from
 * J08Data.withSheet. Checks match exact log lines, so their order and newlines matter.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin;

/** J13 to J16: the elimination setting's formula dialog, the offset template page, the check main page's detail report and the offset draft. */
class J13OffsetSheetsTest {

    /** Model 1001 (M13) of the stand-in's offset draft data with members of j08/offset.json, the check record and the elimination setting. */
    static Path model1001() throws Exception {
        // Other J13 classes pass this path, prefixed with "../../../../", as the first name of
        // their own join, followed by their own resources.
        return J08Data.join("../stubs/adjust.json", "offset.json", "../j13/checkrecord.json", "checkdetail.json",
                "../j13/adjsetting.json", "adjsetting-m13.json");
    }

    /** The debit/credit formula dialog's answer lands on the selected row: formula and credit set, debit cleared; saved with the setting. */
    @Test
    void formulaDialogAnswerFillsTheSelectedRowOfTheSetting() throws Exception {
        Path data = model1001();
        // Rows 0 and 1 of the entry grid get the same members, and row 1 is selected before the
        // credit dialog answers with a formula and a name. The answer must land on row 1, not row
        // 0, before btn_confirm saves.
        String out = Launcher.run("form", "bcm_adjsetting", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=AT01", "pk:6101",
                "set:entryentity.account[0]=bcm_accountmembertree:1901", "set:entryentity.entity[0]=bcm_entitymembertree:1502",
                "set:entryentity.audittrail[0]=bcm_audittrialmembertree:1701", "set:entryentity.opcompany[0]=bcm_icmembertree:1951", "set:entryentity.debit[0]=Bn()",
                "set:entryentity.account[1]=bcm_accountmembertree:1901", "set:entryentity.entity[1]=bcm_entitymembertree:1502",
                "set:entryentity.audittrail[1]=bcm_audittrialmembertree:1701", "set:entryentity.opcompany[1]=bcm_icmembertree:1951", "select:entryentity=1",
                "closed:credit={\"formula\":\"V(\\\"A.1001\\\")\",\"name\":\"Cash\"}", "item:btn_confirm");
        // The three setValue lines must come in this order: formula, then credit, then the debit
        // emptied.
        assertTrue(out.contains("setValue: dcformula[1] = V(\"A.1001\")\nsetValue: credit[1] = Cash\nsetValue: debit[1] = \n"), out);
        // The run must end with the save: the parent gets the setting's id 6101 as focus node,
        // then the success notice.
        assertTrue(out.endsWith("setValue: debit[1] = \nparent.pageCache.put: focusnodeid = 6101\nparent.showSuccessNotification: 保存成功。\n"), out);
        // Row 1 of the first stored setting is read back to show the dialog's answer was stored,
        // not only shown.
        JSONObject row = J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals("Cash", row.getString("credit"));
        assertEquals("V(\"A.1001\")", row.getString("dcformula"));
    }

    /**
     * Opens the template page of model 1 with org as the selected organisation, given both as a
     * parameter and in the page cache. The closed step answers the linked-template dialog with
     * template 80 before the test's own steps.
     */
    private static String offsetTemplate(Path data, String org, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjustoffset_template", "kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin", "data:" + data,
                "app:bcm", "param:KEY_MODEL_ID=\"1\"", "param:model=1", "param:cslscheme=3", "param:scenarioId=221", "param:yearId=231", "param:perioId=241",
                "param:selectOrgId=" + org, "param:bussinessType=ERAdj", "parentform:bcm_adjustoffset_entry", "cache:selectOrgId=" + org, "closed:querylinktmpl=\"80\""));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /**
     * J13: the offset template page opens the report tab of the template picked in the linked-template dialog for the organisation the tree
     * selected (AdjustPostmanByTemplate hands its template, members and pair to the tab manager): T01 is distributed to C01, its sheet's cells
     * read from the cube, a value typed into it kept for the entries; G01 gets the empty sheet and a tip.
     */
    @Test
    void offsetTemplatePageOpensTheTabOfThePickedTemplate() throws Exception {
        Path data = J08Data.withSheet("model.json", "adjtree.json", "adjtab.json");
        // Cell r=3, c=1 is zero-based, so it is B4 (row 4, column B); it is typed 8 in the tab of
        // organisation 102.
        String out = offsetTemplate(data, "102", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":3,\"c\":1,\"v\":8}]}");
        // The tab key joins the template id and the organisation id with a bar: 80|102.
        assertTrue(out.contains("pageCache.put: tabkey_selected = 80|102\n"), out);
        // Row 2 reads 30 from the cube, and row 3 starts empty until the typed 8 arrives.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"), out);
        assertFalse(out.contains("showTipNotification"), out);
        // a value typed into the tab is kept for the entries (AbstractMultiReportPlugin hands typed cells to the page) and marked
        assertTrue(out.contains("pageCache.put: adjustSpreadDataCache = {\"80|102\":{\"B4\":8}}\n"), out);
        // The typed cell is first coloured and aligned, then its value is written back, in that
        // order.
        assertTrue(out.contains("client.invokeControlMethod: report.setCellStyle[[{style={bkc=#ADD8E6}, range=[{r=3, c=1, rc=1, cc=1}]}, "
                + "{style={ha=2}, range=[{r=3, c=1, rc=1, cc=1}]}]]\nclient.invokeControlMethod: report.updataValue[[{r=3, c=1, v=8}]]\n"), out);
        // Organisation 101 has no template distributed to it. Its tab still opens, but with sheet
        // T02 locked and the tip shown.
        out = offsetTemplate(data, "101");
        assertTrue(out.contains("pageCache.put: tabkey_selected = 80|101\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.lockSheet[[T02]]\n"), out);
        assertTrue(out.contains("showTipNotification: 当前组织未分配报表模板，无法展示。\n"), out);
    }

    /**
     * J13: a template clicked in the tree under the offset template page (bcm_adjusttree_bottom, a child of that page, which is opened from the
     * offset entry page) is reflected to the page (DynamicPage.sendMsg runs its templateTreeNodeClick), which opens the template's tab.
     */
    @Test
    void templateClickedInTheTreeOpensItsTabOnTheOffsetTemplatePage() throws Exception {
        // The tree page opens as a child of the template page, which is itself a child of the
        // offset entry page. Output of the template page therefore carries the parent. prefix.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjusttree_bottom", "kd.fi.bcm.formplugin.adjust.template.AdjustTemplateTreeBottomPlugin",
                "data:" + J08Data.withSheet("model.json", "adjtree.json", "adjtab.json"), "app:bcm",
                "parentplugin:kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin", "parentform:bcm_adjustoffset_template",
                "grandparentform:bcm_adjustoffset_entry", "parentapp:bcm", "parentcache:selectOrgId=102"));
        // Each parameter goes both to the tree page and to its parent, because the click is
        // handled on the parent page with the parent's own parameters.
        for (String param : new String[] {"KEY_MODEL_ID=\"1\"", "model=1", "cslscheme=3", "scenarioId=221", "yearId=231", "perioId=241", "selectOrgId=102",
                "bussinessType=ERAdj"}) {
            args.add("param:" + param);
            args.add("parentparam:" + param);
        }
        args.add("nodeclick:treeview_template=80");
        String out = Launcher.run(args.toArray(new String[0]));
        assertTrue(out.contains("parent.pageCache.put: tabkey_selected = 80|102\n"), out);
        assertTrue(out.contains("parent.client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"), out);
        // The run must end with the node id cached first on the tree page, then on the parent.
        assertTrue(out.endsWith("pageCache.put: templateselectedNodeId = 80\nparent.pageCache.put: templateselectedNodeId = 80\n"), out);
    }

    /** J14: the check main page opens the detail report of the ticked check record with the page's members and the record's organisation. */
    @Test
    void checkMainPageOpensTheDetailReportOfTheTickedRecord() throws Exception {
        Path data = model1001();
        // The init steps fill the page's member fields, and the select step ticks check record
        // 7001 before detail_report is pressed.
        String out = Launcher.run("form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1001", "init:createtype=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:currency=bcm_currencymembertree", "init:model=1001", "init:scenario=1201", "init:year=1301",
                "init:period=1401", "init:currency=1801", "select:billlistap=bcm_checkrecord:7001", "item:detail_report");
        // The serialized CheckParam is the run of non-space characters before ", id=[7001]", and
        // the form must then carry period 1401 and createtype 1 at its end.
        Matcher shown = Pattern.compile("parent.showForm: bcm_checkdetail \\{.*checkParam=(\\S+), id=\\[7001], KEY_PERIOD_ID=1401, createtype=1}\n").matcher(out);
        assertTrue(shown.find(), out);
        assertTrue(out.contains("KEY_SCENARIO_ID=1201, KEY_MODEL_ID=1001, "), out);
        CheckParam param = (CheckParam) ObjectSerialUtil.deSerializedBytes(shown.group(1));
        // The entity and the currency pairs are compared through p2 with E01, the record's
        // organisation, and CNY, the page's currency 1801.
        assertEquals("E01", param.getEntity().p2);
        assertEquals("CNY", param.getCurrency().p2);
    }

    /**
     * J13: entries typed into the offset draft's sheet (entity, account, debit / credit; stand-in step spread:) are numbered, resolved and
     * saved with the draft when the client answers the save with its sheet (invoke:actionSave).
     */
    @Test
    void typedEntriesOfTheOffsetDraftAreSaved() throws Exception {
        Path data = model1001();
        // Row 1 gets entity E02, account 1001 and 100 in column 9 (debit). Row 2 gets the same
        // entity and account with 100 in column 10 (credit), so the entry balances.
        String out = offsetDraft(data, "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"E02\"},{\"r\":2,\"c\":4,\"v\":\"1001\"},{\"r\":2,\"c\":10,\"v\":100}]}", "item:btn_save", "invoke:actionSave={}");
        // Typed codes are shown back as name|number, for example Cash|1001 and Branch|E02.
        assertTrue(out.contains("{r=1, c=4, v=Cash|1001}"), out);
        assertTrue(out.contains("{r=1, c=3, v=Branch|E02}"), out);
        // Numbering gives both rows group G1 in column 0 and the sequence 01 and 02 in column 1.
        assertTrue(out.contains("adjustreport.updataValue[[{r=1, c=0, v=G1}, {r=2, c=0, v=G1}, {r=1, c=1, v=01}, {r=2, c=1, v=02}]]\n"), out);
        // btn_save only asks the client for its sheet. The save itself runs when the invoke step
        // answers actionSave.
        assertTrue(out.contains("adjustreport.getSpreadJson[{callback=invokeAction, invokemethod=actionSave}]\n"), out);
        // The showNumber cache entry is removed right before the success notice.
        assertTrue(out.contains("pageCache.remove: showNumber\nshowSuccessNotification: 保存成功。\n"), out);
        JSONObject store = J08Data.read(data);
        JSONObject saved = store.getJSONArray("bcm_rptadjust").getJSONObject(0);
        assertEquals("ADJ01", saved.getString("number"));
        assertEquals("Cash moved", saved.getString("description"));
        JSONArray rows = store.getJSONArray("bcm_rptadjustdata");
        assertEquals(2, rows.size());
        // Row i = 0 is the debit line (100, 0) and i = 1 the credit line (0, 100). compareTo
        // ignores scale, so 100 and 100.00 count as equal.
        for (int i = 0; i < 2; i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each stored line points at the id of the saved header, with E02 resolved to 1502 and
            // account 1001 to 1901.
            assertEquals(saved.getLongValue("id"), row.getLongValue("adjust"));
            assertEquals(1502L, row.getLongValue("entity"));
            assertEquals(1901L, row.getLongValue("account"));
            assertEquals("G1", row.getString("groupnum"));
            assertEquals(0, new BigDecimal(i == 0 ? "100" : "0").compareTo(row.getBigDecimal("debit")));
            assertEquals(0, new BigDecimal(i == 0 ? "0" : "100").compareTo(row.getBigDecimal("credit")));
        }
    }

    /** J13 (AbstractRptAdjustDraftBasePlugin): the edit lock a new draft takes when it is saved is released when its page is closed. */
    @Test
    void lockOfASavedNewDraftIsReleasedOnClose() throws Exception {
        Path data = model1001();
        // The same balanced entry as the save test, followed by closing the page.
        String out = offsetDraft(data, "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"E02\"},{\"r\":2,\"c\":4,\"v\":\"1001\"},{\"r\":2,\"c\":10,\"v\":100}]}", "item:btn_save",
                "invoke:actionSave={}", "close");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        // The test passes both when no lock table was ever written and when every lock taken on
        // save was removed on close.
        JSONArray locks = J08Data.read(data).getJSONArray("bos_datalock");
        assertTrue(locks == null || locks.isEmpty(), String.valueOf(locks));
    }

    /** J13 (AbstractRptAdjustDraftBasePlugin): a debit without its credit fails the balance check; the selected row is grouped by
     * hand; the sheet is exported under the draft's name. */
    @Test
    void unbalancedEntryIsReportedAndTheSelectedRowGrouped() throws Exception {
        // Only a debit row is typed, so the balance check sees debit 100, credit 0 and a
        // difference of 100. Cell (1, 3) is then selected for grouping, and the sheet is exported.
        String out = offsetDraft(model1001(), "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "item:btn_checkbalance", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[3]}", "item:btn_group", "item:btn_export");
        assertTrue(out.contains("showOperationResult: 分录平衡检查 [分组号 ，借方金额100，贷方金额0，借贷差额100，不平衡校验请检查；]\n"), out);
        // Grouping writes G1 into column 0 of the selected row 1 only.
        assertTrue(out.contains("client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=0, v=G1}]]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 分组设置完成。\n"), out);
        // btn_export: the client exports the sheet under the draft's name
        assertTrue(out.endsWith("client.invokeControlMethod: adjustreport.exportExcelFile[{fileName=Elimination}]\n"), out);
    }

    /** AbstractAdjustBasePlugin and the draft base: the header row is not removed, nor a column of the draft's own (entity); an entry row is. */
    @Test
    void headerRowAndTheDraftsOwnColumnsStay() throws Exception {
        // Removing row 0 (the header) and column 3 (Entity) is each refused with a tip; removing
        // row 1 goes through.
        String out = offsetDraft(model1001(), "spread:REMOVE_ROW=[0]", "spread:REMOVE_COL=[3]", "spread:REMOVE_ROW=[1]");
        assertTrue(out.contains("showTipNotification: 删除时不能包含分录头。\nshowTipNotification: 当前列不可删除。\n"), out);
        // an entry row goes
        assertTrue(out.contains("client.invokeControlMethod: adjustreport.deleteRow[[{count=1, index=1}]]\n"), out);
        // Splitting on deleteRow counts its occurrences: exactly one deletion, so neither refused
        // step removed anything.
        assertEquals(1, out.split("deleteRow").length - 1, out);
    }

    /** The offset draft (bcm_adjustoffset_entry) of model 1001 as the list opens it from the adjustment template (entity and account in the sheet), then the steps. */
    static String offsetDraft(Path data, String... steps) {
        // The model holds the same ids as the page parameters below: model 1001, scenario 1201,
        // year 1301, period 1401, status 0 and audit trail 1701.
        AdjustModel adjust = new AdjustModel();
        adjust.setModelId(1001L);
        adjust.setScenarioId(1201L);
        adjust.setYearId(1301L);
        adjust.setPeriodId(1401L);
        adjust.setStatus("0");
        adjust.setJournaltype(1);
        adjust.setDescription("");
        adjust.put("isIncludeLinkage", false);
        adjust.setAudittrail(1701L);
        // as the list hands it from the adjustment template: entity and account in the sheet, the rest common
        String[][] spread = {{"2001", "Entity", "bcm_entitymembertree"}, {"2002", "Account", "bcm_accountmembertree"}};
        for (int i = 0; i < spread.length; i++) {
            SpreadDimensionEntry entry = new SpreadDimensionEntry(adjust);
            entry.setSeq(i + 1);
            entry.setDimension(dim(spread[i]));
            entry.setNumber(spread[i][1]);
            adjust.getSpreadDimensionEntries().add(entry);
        }
        // Each row holds the dimension id, dimension number, member entity, member id and member
        // number of one fixed dimension.
        String[][] common = {{"2003", "Scenario", "bcm_scenemembertree", "1201", "FY"}, {"2004", "Year", "bcm_fymembertree", "1301", "FY2026"},
                {"2005", "Period", "bcm_periodmembertree", "1401", "M12"}, {"2007", "Process", "bcm_processmembertree", "1601", "ERAdj"},
                {"2008", "AuditTrail", "bcm_audittrialmembertree", "1701", "EntityInput"}};
        for (int i = 0; i < common.length; i++) {
            CommDimensionEntry entry = new CommDimensionEntry(adjust);
            entry.setSeq(i + 1);
            entry.setDimension(dim(common[i]));
            entry.setNumber(common[i][1]);
            // The member's number is also its name, and the member refers to the same Dimension
            // object as its entry.
            Member member = new Member();
            member.setId(Long.parseLong(common[i][3]));
            member.setNumber(common[i][4]);
            member.setName(common[i][4]);
            member.setDataEntityNumber(common[i][2]);
            member.setDimension(entry.getDimension());
            entry.setMember(member);
            adjust.getCommDimensionEntries().add(entry);
        }
        // The model is byte-serialized into adjust_model. The page caches it again on opening, and
        // J13OffsetRecollectTest reads that cached copy back. The field and init steps bind the
        // currency field to member 1801 before any step of the test runs.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjustoffset_entry", RptAdjustOffsetPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:adjust_model=\"" + ObjectSerialUtil.toByteSerialized(adjust) + "\"", "param:KEY_MODEL_ID=\"1001\"", "param:model=1001",
                "param:modelNumber=\"M13\"", "param:scenarioId=1201", "param:yearId=1301", "param:perioId=1401", "param:cslscheme=1101",
                "param:process=\"ERAdj\"", "param:bussnesstype=\"ERAdj\"", "param:number=\"ADJ01\"", "param:name=\"Elimination\"", "param:mergeid=1501",
                "param:templatecatalog=0", "param:opentype=\"erpt\"", "param:description=\"Cash moved\"", "field:model=bcm_model", "field:entity=bcm_entitymembertree", "field:cslscheme=bcm_cslscheme", "field:bcm_currencymembertree_currency=bcm_currencymembertree", "init:bcm_currencymembertree_currency=1801", "param:balancetype=\"1\"", "param:maxgroup=0", "param:selectedNodeId=\"1501\""));
        // The test's steps are added last, so they run on the fully opened page.
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /**
     * Builds a Dimension from its id, its number (also used as its name) and its member entity,
     * always under bcm_dimension.
     */
    private static Dimension dim(String[] d) {
        Dimension dim = new Dimension();
        dim.setId(Long.parseLong(d[0]));
        dim.setNumber(d[1]);
        dim.setName(d[1]);
        dim.setDataEntityNumber("bcm_dimension");
        dim.setMemberEntityNumber(d[2]);
        return dim;
    }

    // J13: the offset draft.
    /** btn_tempsave: a half-typed entry (a debit without its credit) is kept as a draft (status 0, 暂存) with its row, once the client answers with its sheet. */
    @Test
    void halfTypedEntryIsKeptAsATemporaryDraft() throws Exception {
        Path data = model1001();
        // Only the debit row is typed, so the entry is unbalanced. The invoke step answers the
        // client's sheet request for actionTempSave.
        String out = offsetDraft(data, "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "item:btn_tempsave", "invoke:actionTempSave={}");
        assertTrue(out.contains("adjustreport.getSpreadJson[{callback=invokeAction, invokemethod=actionTempSave}]\n") && out.endsWith("showSuccessNotification: 暂存成功。\n"), out);
        JSONObject store = J08Data.read(data);
        JSONObject draft = store.getJSONArray("bcm_rptadjust").getJSONObject(0);
        // Number and status are checked together: ADJ01 is kept with status 0.
        assertEquals("ADJ01/0", draft.getString("number") + "/" + draft.getString("status"));
        JSONArray rows = store.getJSONArray("bcm_rptadjustdata");
        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        // The one stored row is checked as adjust/entity/account/debit/credit, for example
        // <id>/1502/1901/100/0, with E02 resolved to 1502 and account 1001 to 1901.
        assertEquals(draft.getLongValue("id") + "/1502/1901/100/0", row.getString("adjust") + "/" + row.getString("entity") + "/" + row.getString("account")
                + "/" + row.getBigDecimal("debit").intValue() + "/" + row.getBigDecimal("credit").intValue());
    }
}

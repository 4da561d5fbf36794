/*
 * Runs the report template list through Launcher for buttons that change stored data: disable,
 * delete, reset, clear repeated reports, copy and formula sync. It also covers exports, history,
 * versions and the cycle-table views. Each test checks both the output text and the rows the run
 * leaves in the data file. One list helper ticks a given template id before the steps, and the
 * other uses fixtures with two T02 versions. Some tests reuse J08TemplateListButtonsTest.list or
 * call Launcher.run directly. Several tests run the list more than once on the same data file, so
 * each run sees what the earlier ones stored. Formula sync works in the background, so its tests
 * either poll the sync report table or wait on the pool between clicks.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/** J8: the report template list's toolbar on a chosen template: disable, delete after confirming (not one with reports), reset its reports, copy. */
class J08TemplateListTest {

    /**
     * Eight fixed arguments come first, the last ticking the given id (one id or a comma-separated
     * list), and the steps follow. With no steps only the selection runs.
     */
    private static String list(Path data, String id, String... steps) {
        String[] args = new String[8 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:" + id}, 0, args, 0, 8);
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    /**
     * Joins an entity's stored rows as id, or as id=field, in stored order. A field missing from a
     * row prints as null, as in 80=0,81=null,82=null after T01 is disabled.
     */
    private static String rows(Path data, String entity, String field) throws Exception {
        return J08Data.read(data).getJSONArray(entity).stream().map(JSONObject.class::cast)
                .map(r -> r.getString("id") + (field == null ? "" : "=" + r.getString(field))).collect(Collectors.joining(","));
    }

    @Test
    void templatesAreDisabledDeletedAndTheirReportsReset() throws Exception {
        // All runs below share this data file, so deletes and status changes carry into the later
        // runs.
        Path data = J08Data.model("templates.json", "reports.json");
        list(data, "80", "item:btn_disable");
        // Only T01 (80) gets status 0; the other rows have no status field.
        assertEquals("80=0,81=null,82=null", rows(data, "bcm_templateentity", "status"));

        // Without a confirm step the run stops at the question and nothing is deleted, which the
        // next run's delete of 82 relies on.
        assertTrue(list(data, "82", "item:btn_deltemplate").endsWith("showConfirm: 是否删除？ [deletetemplate_comfirm]\n"));
        list(data, "82", "item:btn_deltemplate", "confirm:deletetemplate_comfirm=Yes");
        assertEquals("80,81", rows(data, "bcm_templateentity", null));
        // a template with reports is not deleted: what holds it is shown
        assertTrue(list(data, "81", "item:btn_deltemplate", "confirm:deletetemplate_comfirm=Yes")
                .endsWith("showForm: bcm_deleteinfo_popup {KEY_MODEL_ID=1, templateId=[81]}\n"));
        // T02 stays stored because reports hold it.
        assertEquals("80,81", rows(data, "bcm_templateentity", null));

        // the reset dialog's answer (RptEntryDeletePlugin): reports of T01 being compiled in FY2026 M01 go, completed ones stay
        String out = list(data, "80", "item:btn_reset", "closed:bcm_reportentry_delete={\"year\":[231],\"period\":[241],\"isresetreportprocess\":false}");
        // The reset dialog's answer is given as JSON in the closed step, and exactly one record
        // must be reported as reset.
        assertTrue(out.contains("showForm: bcm_reportentry_delete {KEY_MODEL_ID=1}\nshowMessage: 状态重置成功，共重置1条记录。\n"), out);
        // Only 902 and 903 remain in bcm_reportentity after the reset, each shown with its
        // reportstatus.
        assertEquals("902=C,903=B", rows(data, "bcm_reportentity", "reportstatus"));
    }

    /** btn_clearrepeat: of a template's reports for one organisation, period and members, the last modified stays, the older one goes. */
    @Test
    void repeatedReportsOfATemplateAreCleared() throws Exception {
        Path data = J08Data.model("templates.json", "reports.json", "reports-modified.json");
        assertTrue(list(data, "80", "item:btn_clearrepeat").endsWith("showSuccessNotification: 成功删除1张重复记录\n"));
        // One duplicate is removed, leaving 902, 903 and 904 in stored order.
        assertEquals("902,903,904", rows(data, "bcm_reportentity", null));
    }

    /** barcopy: T01's copy is a new template (T01copy, status 0, version 1.0) whose sheet carries its name; a second copy would repeat that number and is refused. */
    @Test
    void copiedTemplateStartsAsANewOneAndItsNumberMayNotRepeat() throws Exception {
        Path data = J08Data.model("templates.json", "reports.json", "copy.json");
        // The first copy succeeds, and the data file then holds the copy for the second run below.
        assertTrue(list(data, "80", "item:barcopy").endsWith("showSuccessNotification: 复制成功。\n"));
        // Index 3 is the fourth template row, after the three fixture templates 80, 81 and 82.
        JSONObject copy = J08Data.read(data).getJSONArray("bcm_templateentity").getJSONObject(3);
        assertEquals("T01copy Balancecopy 0 1.0", copy.getString("number") + " " + copy.getString("name") + " " + copy.getString("status") + " " + copy.getString("versionnumber"));
        // The text of spreadjson past its first six characters is Base64. Decoded and gunzipped,
        // it gives the copy's sheet JSON.
        byte[] sheet = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(copy.getString("spreadjson").substring(6)))).readAllBytes();
        // The sheet itself must carry the copy's name, not T01's.
        assertTrue(new String(sheet, java.nio.charset.StandardCharsets.UTF_8).contains("\"sheets\":{\"Balancecopy\":{\"name\":\"Balancecopy\"}}"));
        // This run finds T01copy already stored, so copying T01 again would repeat that number and
        // ends in the duplicate-number exception.
        assertTrue(list(data, "80", "item:barcopy").endsWith("exception: kd.bos.exception.KDBizException: 所选数据复制时会产生重复的编码：（T01copy）请先修改编码。\n"));
    }

    // J8: the report template list.
    /**
     * btn_export_memcomb: of the chosen templates, T02 (saved by dimension) is exported, one sheet row per cell with its members; T03
     * (not by dimension) is named as left out.
     */
    @Test
    void memberCombinationsOfTemplatesSavedByDimensionAreExported() throws Exception {
        // Ticks T02 (81) and T03 (82) and exports both in one run, on a data file that holds
        // sheets.
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.withSheet("model.json", "templates.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:81,82", "item:btn_export_memcomb");
        // T03 is named in the final message, and the workbook has no sheet for it.
        assertTrue(out.endsWith("showMessage: 模板【Cash flow V0.0】是无维度报表模板，未导出。\n"), out);
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            // The sheet is looked up by the template number T02.
            Sheet sheet = book.getSheet("T02");
            for (Row row : sheet) {
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        // The header row comes first, then one row per cell with its Account and InternalCompany
        // members. An empty member leaves two spaces, as after A3 1001.
        assertEquals("单元格 Account InternalCompany |A3 1001  |B3 1001 ICNone |A4 ANone  |B4 ANone ICNone |", rows.toString());
    }

    /**
     * btn_sync_formulas: the formulas of the client sheet of each new template (T01, j08/syncformula.json: B4 = B3*2) are put into its
     * stored sheets in the background; the template's sync report says which cells changed. Templates not marked new are left alone.
     * (The button shows when the model's formula-sync parameter is on.)
     */
    @Test
    void formulasOfTheClientSheetAreSyncedIntoTheStoredSheets() throws Exception {
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "syncformula.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "item:btn_sync_formulas");
        // The click only starts the sync; its notification comes before the background work ends.
        assertTrue(out.endsWith("showSuccessNotification: 模板公式批量同步修复中，请稍后查看结果。\n"), out);
        // A null filter reads every sync report row, and the loop below polls the first row until
        // its status is 3.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null);
        // At most 50 polls 100 ms apart, about five seconds. After that the assertions run on
        // whatever status was reached.
        for (int i = 0; i < 50 && !"3".equals(reports.get(0).getString("status")); i++) {
            Thread.sleep(100);
            reports = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null);
        }
        // One report row for template 80, status 3, naming B4 of sheet Balance in both data and
        // rptdata.
        assertEquals("[80/3/data :Balance: B4。 rptdata :Balance: B4]", reports.stream()
                .map(r -> r.getString("template") + "/" + r.getString("status") + "/" + r.getString("reportdetails")).collect(Collectors.toList()).toString());
        // Cell (3, 1) with zero-based indexes is B4, which must now hold the client formula.
        assertEquals("B3*2", JsonSerializerUtil.toSpreadManager(BusinessDataServiceHelper.loadSingle(80L, "bcm_templateentity").getString("rptdata"))
                .getBook().getSheet(0).getCell(3, 1).getFormula());
    }

    // J8: the report template list with T02 in two versions.
    private static String list(String... steps) throws Exception {
        // Same argument layout as J08TemplateListButtonsTest.list, but the fixtures give T02 the
        // ids 81 and 83. No template is ticked unless a step does it.
        String[] args = {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json", "tplversions.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_showhistory lists T02's earlier version beside its newest; btn_hidehistory lists only the newest of each template. */
    @Test
    void historyShownListsEveryVersionAndHiddenOnlyTheNewest() throws Exception {
        // (a row ticked first, as the list's metadata would, names the list's entity)
        String out = list("select:billlistap=bcm_templateentity:80", "item:btn_showhistory", "list@billlistap:number,name", "item:btn_hidehistory", "list@billlistap:number,name");
        // The shown window runs from the cache removal of isHideHistory to the last put of
        // isHideHistory = true, so it covers the first listing only.
        String shown = out.substring(out.indexOf("pageCache.remove: isHideHistory"), out.lastIndexOf("pageCache.put: isHideHistory = true"));
        assertTrue(shown.contains("row: {id=83, number=T02, name=Income V2}\nrow: {id=81, number=T02, name=Income}\n"), out);
        // After the last put, the second listing must hold the newest of each template (83 for
        // T02) and never id 81.
        String hidden = out.substring(out.lastIndexOf("pageCache.put: isHideHistory = true"));
        assertTrue(hidden.contains("row: {id=80, number=T01, name=Balance}\nrow: {id=83, number=T02, name=Income V2}\nrow: {id=82, number=T03, name=Cash flow}\n")
                && !hidden.contains("id=81"), out);
    }

    /** btn_version: two ticked templates are refused; one opens the version list of its template group. */
    @Test
    void versionListOpensOnTheGroupOfTheOneTickedTemplate() throws Exception {
        // Two templates are ticked and refused first; then 83 is ticked, and the last line must be
        // its version list.
        String out = list("select:billlistap=bcm_templateentity:81,82", "item:btn_version", "select:billlistap=bcm_templateentity:83", "item:btn_version");
        assertTrue(out.contains("showTipNotification: 只允许选择一个模板进行版本化操作。\n"), out);
        assertTrue(out.endsWith("showForm: bcm_tplversionlist {group=8101}\n"), out);
    }

    // J8: the report template list.
    /** The new template's basic information handed back (T04, version 1) opens it, new, in the designer beside the list. */
    @Test
    void newTemplateOpensInTheDesigner() throws Exception {
        // The handed-back template is built here and serialized into the closed step, standing for
        // the basic-information dialog's answer.
        TemplateModel template = new TemplateModel();
        template.setId(84L);
        template.setNumber("T04");
        template.setName("Cash flow");
        template.setVersionNumber(BigDecimal.ONE);
        template.setIsOldTemplate(false);
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json"), "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "nodeclick:templatecatalog=71", "item:btn_addcustomtemplate",
                "closed:bcm_templateentity=\"" + ObjectSerialUtil.toByteSerialized(template) + "\"");
        // Matched as a whole line on the parent page, with List_entry true and any non-space
        // listPageID. The serialized model is captured for deserializing.
        Matcher shown = Pattern.compile("\nparent.showForm: bcm_multiviewtemplate \\{List_entry=true, rank=null, listPageID=\\S+, isNew=true, KEY_MODEL_ID=1, "
                + "template_model=([^,}]+)\\}\n").matcher(out);
        assertTrue(shown.find(), out);
        TemplateModel opened = ObjectSerialUtil.deSerializedBytes(shown.group(1));
        assertEquals("84 T04 Cash flow", opened.getId() + " " + opened.getNumber() + " " + opened.getName());
    }

    /** T02 held by reports is not deleted; the hold notice's answer (T02) opens its organisations' report records. */
    @Test
    void heldTemplatesRecordsOpenFromTheDeleteNotice() throws Exception {
        // Delete is confirmed on held T02, then the hold notice's answer [81] is given in the same
        // run.
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json", "reports.json"), "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:81", "item:btn_deltemplate",
                "confirm:deletetemplate_comfirm=Yes", "closed:showRecord=[81]");
        // Both forms must be the last two lines, in this order, each with templateId [81].
        assertTrue(out.endsWith("showForm: bcm_deleteinfo_popup {KEY_MODEL_ID=1, templateId=[81]}\nshowForm: bcm_organizationrecord {KEY_MODEL_ID=1, templateId=[81]}\n"), out);
    }

    // J8: the report template list in its cycle-table view.
    /**
     * btn_distocycletable in the cycle-table view (j08/cycletable.json): refused while the root is focused; with the cycle table CT01 focused
     * the template-to-cycle-table distribution opens on it and its parent.
     */
    @Test
    void templatesAreDistributedToTheFocusedCycleTable() throws Exception {
        // Uses the other test class's helper. The first distribution click runs while the root is
        // focused, the second after 9602 is focused.
        String out = J08TemplateListButtonsTest.list(J08Data.model("templates.json", "cycletable.json"), "item:cycletable_view",
                "item:btn_distocycletable", "nodeclick:templatecatalog=9602", "item:btn_distocycletable");
        // Cutting from the refusal tip makes the test require that tip before the final form.
        String shown = out.substring(out.indexOf("showTipNotification: 请选择下级套表后再操作。\n"));
        assertTrue(shown.endsWith("\nshowForm: bcm_tempdis_cycletable {parent=9601, cycletableid=9602, KEY_MODEL_ID=1}\n"), shown);
    }

    /**
     * The model's settings reached from the list: btn_setorder opens the fetch-order dialog (answer to "setOrder"), btn_setreportdata the
     * default page members, btn_sync_formulas_report the formula-sync report list, each on the list's model.
     */
    @Test
    void modelSettingsOpenOnTheListsModel() throws Exception {
        // The three buttons run in this order, and their forms must appear as consecutive lines,
        // each with only the list's model.
        String out = J08TemplateListButtonsTest.list(J08Data.model("templates.json"), "item:btn_setorder", "item:btn_setreportdata", "item:btn_sync_formulas_report");
        assertTrue(out.contains("showForm: bcm_datacol_setorder {KEY_MODEL_ID=1}\nshowForm: bcm_reportdata_seting {KEY_MODEL_ID=1}\n"
                + "showForm: bcm_formulasreport_list {KEY_MODEL_ID=1}\n"), out);
    }

    // J8: the template list's cycle-table view, its distribution to organisations and the way back to the template view.
    /**
     * In the cycle-table view (j08/cycletable.json) btn_distoentity opens the cycle-table-to-organisation distribution on the ticked
     * templates' numbers; template_view then shows the template buttons and the template catalog tree (root All focused) again.
     */
    @Test
    void tickedTemplatesGoToTheOrgDistributionAndTheTemplateViewComesBack() throws Exception {
        // Switches to the cycle-table view, ticks 81 and 82, distributes, then returns with
        // template_view, all in one run.
        String out = J08TemplateListButtonsTest.list(J08Data.model("templates.json", "cycletable.json"), "item:cycletable_view",
                "select:billlistap=bcm_templateentity:81,82", "item:btn_distoentity", "item:template_view");
        // Starting from the distribution form makes the later checks see only output after it.
        String shown = out.substring(out.indexOf("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=["));
        // The order of the numbers is not fixed, so either order of T02 and T03 passes.
        assertTrue(shown.startsWith("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=[T03, T02]}\n")
                || shown.startsWith("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=[T02, T03]}\n"), shown);
        assertTrue(shown.contains("pageCache.put: currentview = templateview\n"), shown);
        // The cycle-table buttons are hidden and the template buttons shown in two setVisible
        // calls, in this order.
        assertTrue(shown.contains("setVisible: [btn_distocycletable, btn_distoentity, template_view] = false\n"
                + "setVisible: [btn_movetemplate, btn_distribution, cycletable_view] = true\n"), shown);
        // The template catalog tree is cached again with root 70 and its child 71, and root 70
        // becomes the focused node.
        assertTrue(shown.contains("pageCache.put: treelist = [{\"name\":\"All\",\"number\":\"root\",\"id\":\"70\",\"parentid\":\"0\"},"
                + "{\"name\":\"Balance sheets\",\"number\":\"BS\",\"id\":\"71\",\"parentid\":\"70\"}]\npageCache.put: focusnodeid = 70\n"), shown);
    }

    // J8: the report template list's formula sync run on the pool, waited for between two clicks.
    /**
     * btn_sync_formulas puts T01's client formula (B4 = B3*2, j08/syncformula.json) into its stored sheets on the pool; once that has
     * ended (wait:pool) its report row is done, so a second click syncs T01 again, finds the formulas agreeing and reports so.
     */
    @Test
    void aSecondSyncAfterTheFirstEndedFindsTheFormulasAgreeing() throws Exception {
        // wait:pool lets the first background sync end before the second click starts another.
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "syncformula.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "item:btn_sync_formulas", "wait:pool", "item:btn_sync_formulas");
        String done = "showSuccessNotification: 模板公式批量同步修复中，请稍后查看结果。\n";
        // The notification must appear at least twice, once per click, and also be the last line.
        assertTrue(out.endsWith(done) && out.indexOf(done) < out.lastIndexOf(done), out);
        // Only one report row is left, for template 80, and its details say the formulas already
        // agree.
        assertEquals("[80/3/前后端公式一致，不需要同步。]", QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null).stream()
                .map(r -> r.getString("template") + "/" + r.getString("status") + "/" + r.getString("reportdetails")).collect(Collectors.toList()).toString());
    }
}

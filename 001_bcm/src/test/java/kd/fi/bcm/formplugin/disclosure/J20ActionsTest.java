/*
 * Drives the disclosure module's form plugins and import plugins through Launcher.run, each call
 * scripted as a list of string arguments: a form or import kind, the form key, the plugin class, a
 * data set, then parameters, field values and user events in the order they fire. Data sets are
 * either J19Data.copy() handles or fixture files merged by J08Data.join into one path. Each test
 * checks the text trace Launcher.run returns, usually its tail, and then reads back the records
 * the run wrote through J08Data.read or J19Data.stored. The helpers resolve fixture resources and
 * read a stored Word document back as text through the attachment file service and Apache POI.
 * Tests that generate or preview a report first give chapter 501's document a known line, so the
 * built document can be compared with it.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.j08.J08Data;

/**
 * J20..J21 actions on the existing records and j20/ additions: a report generated from the template list, a component
 * added on the WebOffice designer (module-chapter-dataset.json: component 603 on a data set of chapter 502), a report generated on a template
 * with a custom dimension (custom-dimension.json: Scenario and Product, members Actual and P01), the preview of the design page's chapter and of a library chapter, the batch dialog's ranges on a budget model (j19/eb-batch.json), My reports opened after a generation and switched to
 * another model (second-model.json), import rows refused (permclass-refused-rows.json, dataauth-refused-rows.json), the report editor read-only and on a submitted
 * report (report-submitted.json), My reports' generation without a template or model, a permission class saved in its form, an item started on the
 * WebOffice designer, the generate page's name rule toggled and a member missing, My reports' row
 * actions without a report ticked, the WebOffice designer of a template without chapters (j19/template-nochapter.json), a read-only report's
 * row in My reports (report-readonly.json: user 1 no model administrator, read-only on report 33's class), a chapter locked by another user
 * (chapter-locked.json); a name rule of dates (date-rule.json), a
 * generation on a budget model with a data type (eb-datatype.json), a user group's data permission named otherwise
 * (dataauth-group-misnamed.json), the user's last disclosure model (userselect.json), a report without chapters (report-nochapter.json);
 * a PDF download from My reports, and a component's bookmark deleted in the WebOffice
 * designer or located in the WebOffice report editor.
 */
class J20ActionsTest {
    /**
     * Ends with a dot, so appending a sub-package and class gives the plugin's full name, e.g. PKG
     * + "perm.FidmPermissionClassImport" becomes
     * kd.fi.bcm.formplugin.disclosure.perm.FidmPermissionClassImport.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    /**
     * Turns a test resource under /j20/ into a file-system path string for the import runs. An
     * absent resource makes getResource return null, so toURI then fails with a
     * NullPointerException rather than the test running on no rows.
     */
    private static String rows(String name) throws Exception {
        return java.nio.file.Paths.get(J20ActionsTest.class.getResource("/j20/" + name).toURI()).toString();
    }

    /** Chapter 501's Word document (j19/chap1.docx) with one line of text. */
    private static void chapterDocument(String text) throws Exception {
        // Must run before a generation or preview whose result is compared with text(url), because
        // the report or preview document is built from this chapter document.
        J19DisclosureActionsTest.document("j19/chap1.docx", text);
    }

    /** The text of a stored Word document, its paragraphs joined by "|". */
    private static String text(String url) throws Exception {
        // Try-with-resources closes the POI document first and then the file service stream, even
        // when parsing fails.
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url);
                org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument(in)) {
            // Empty paragraphs are dropped before joining, so paragraphs "A", "" and "B" give
            // "A|B". A one-line document therefore compares equal to its single line.
            return doc.getParagraphs().stream().map(org.apache.poi.xwpf.usermodel.XWPFParagraph::getText).filter(t -> !t.isEmpty())
                    .collect(java.util.stream.Collectors.joining("|"));
        }
    }

    /**
     * Generation started from the template list, inside the portal, hands the chosen members back
     * to its parent and opens My reports.
     */
    @Test
    void reportGeneratedFromTheTemplateListOpensMyReportsInTheHomePage() throws Exception {
        chapterDocument("Notes of the year");
        // The parentform and grandparentform arguments stack the generate page on the template
        // list inside bos_portal. The expected parent notification and the fidm_myreportlist form
        // depend on that nesting.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", J19Data.copy(), "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"",
                "param:classname=" + PKG + "template.DiscTemplateListPlugin", "parentform:fidm_templatelist", "grandparentform:bos_portal",
                "set:entity=bcm_entitymembertree:2001", "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:reportname=North",
                "set:isedit=false", "click:btn_generate");
        // the list opens in the home page (the template list's parent) on the template and the generated report's members
        assertTrue(out.endsWith("returnDataToParent: {f7Info={\"year\":3001,\"period\":4001,\"entity\":2001}}\nshowForm: fidm_myreportlist {model=100, "
                + "diminfo={\"year\":3001,\"period\":4001,\"entity\":2001}, templateId=11}\nparent.showSuccessNotification: 保存成功。\n"), out);
    }

    /**
     * Adding a component whose data set belongs to another chapter must copy the data set into the
     * current chapter rather than share it.
     */
    @Test
    void aComponentAddedOnTheWebOfficeDesignerTakesACopyOfItsChapterDataSetAndAMarkInTheDocument() throws Exception {
        // Later files in the join extend the earlier ones. The last file adds component 603 and
        // its data set on chapter 502.
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/module-fields.json", "../j20/module-chapter-dataset.json");
        // The custom event carries the component as the client would send it: id, name, number and
        // the primaryKey that identifies the request.
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_MODULE_ADDITEM,{\"id\":\"603\",\"name\":\"Sales\",\"number\":\"M7\",\"primaryKey\":\"P1\"}");
        // component 603's data set belongs to chapter 502: chapter 501 gets a copy of it (with its single row), which the new item names
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The test expects the copy as the third fidm_dataset record.
        com.alibaba.fastjson.JSONObject copy = records.getJSONArray("fidm_dataset").getJSONObject(2);
        // The offset 24 is the length of "customcontrolap.setData[", so item starts at the JSON
        // payload of the last setData call.
        String item = out.substring(out.lastIndexOf("customcontrolap.setData[") + 24);
        // Checks three things: the item refers to the copied data set's id rather than 603's, it
        // records its origin under copyfrom, and the reply is typed as the add-item result.
        assertTrue(item.startsWith("{\"data\":{\"number\":\"M7\",\"name\":\"Sales\",\"id\":\"") && item.contains("\"type\":\"table\",\"dataset\":{\"id\":\""
                + copy.getString("id") + "\"},\"copyfrom\":{\"id\":\"603\",\"type\":\"module\"}},") && item.contains("\"dataType\":\"DATA_MODULE_ADDITEM_RESULT\""), out);
        // Number, scope and chapter id are joined with "/", so one comparison pins all three on
        // the copy. The third single-row record must carry the source row's expression.
        assertTrue("CDS6/2/501".equals(copy.getString("number") + "/" + copy.getString("scope") + "/" + copy.getString("chapterid"))
                && "E.E01".equals(records.getJSONArray("fidm_dataset_single").getJSONObject(2).getString("expression")), records.toJSONString());
        // the item's mark in the document is kept as the chapter's bookmark
        String marks = out.substring(out.lastIndexOf("KEY_BOOKMARKS = ") + 16, out.indexOf('\n', out.lastIndexOf("KEY_BOOKMARKS = ")));
        // The item id is read between the first `"id":"` (6 characters) and `","type"`. In the
        // checked payload that is the id after number and name.
        String itemId = item.substring(item.indexOf("\"id\":\"") + 6, item.indexOf("\",\"type\""));
        // The cast makes String.valueOf(Object) the chosen overload, so whatever the bytes decode
        // to is printed through its toString.
        String bookmarks = String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(marks));
        // Exactly one bookmark is expected: the new item's id with a key of Mtable_ followed by
        // word characters. A second or missing bookmark fails the match.
        assertTrue(bookmarks.matches("\\[\\{itemId=" + itemId + ", key=Mtable_\\w+\\}\\]"), bookmarks);
    }

    /**
     * A custom dimension that the report has no column for must still be stored: once as parameter
     * text and once as a dimension row.
     */
    @Test
    void aReportGeneratedOnATemplateWithScenarioAndACustomDimensionKeepsTheCustomMemberAsParameterAndDimensionRow() throws Exception {
        chapterDocument("Notes of the year");
        // custom-dimension.json adds the Scenario and Product dimensions to the base disclosure
        // data.
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/custom-dimension.json");
        // Scenario and Product are set through their own member trees. The expected values 2401
        // and 2501 are the members later checked on the report and its dimension row.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:product=bcm_userdefinedmembertree:2501",
                "set:scenario=bcm_scenemembertree:2401", "set:reportname=Phones",
                "set:isedit=false", "click:btn_generate");
        // Success is checked before the records are read, so a failed generation reports its trace
        // instead of a missing record.
        assertTrue(out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        // Product is no column of the report (Scenario is): its member is kept as the parameter text and as a dimension row of the report
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The test expects the generated report at index 1, after the report the base data already
        // holds.
        com.alibaba.fastjson.JSONObject report = records.getJSONArray("fidm_report").getJSONObject(1);
        com.alibaba.fastjson.JSONObject dim = records.getJSONArray("fidm_report_dim").getJSONObject(0);
        // The parameter keeps the member's name in _locale ("Product.Phone") and its number in
        // paramnumber ("Product.P01"). Scenario, being a report column, is stored directly as
        // 2401.
        assertTrue("Phones".equals(report.getString("name")) && "Product.Phone".equals(report.getJSONObject("param").getString("_locale"))
                && "Product.P01".equals(report.getString("paramnumber")) && report.getLongValue("scenario") == 2401, report.toJSONString());
        // Only Product gets a dimension row, so the table must hold exactly one row, linked to the
        // new report's id and to member 2501.
        assertTrue(records.getJSONArray("fidm_report_dim").size() == 1 && dim.getLongValue("report") == report.getLongValue("id")
                && dim.getLongValue("dimid") == 3000000001004L && dim.getLongValue("dimmemberid") == 2501 && "bcm_dimension".equals(dim.getString("dimtype")),
                dim.toJSONString());
    }

    /**
     * The preview opened from the design page uses previewFormType "1" and names its chapter with
     * the chapter parameter.
     */
    @Test
    void theDesignPagesPreviewBuildsTheChaptersDocumentForThePickedMembers() throws Exception {
        chapterDocument("Notes of the chapter");
        // The data handle is kept in a local variable for the run.
        String data = J19Data.copy();
        // Only entity, year and period are set, and all three are given.
        String out = Launcher.run("form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", data, "app:fidm", "param:modelId=100",
                "param:templateId=11", "param:chapter=501", "param:previewFormType=\"1\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "click:btnpreview");
        // the design page's own chapter (501) alone, on the template's dimensions
        String url = ObjectSerialUtil.deSerializedBytes(out.substring(out.lastIndexOf("returnDataToParent: ") + 20).trim());
        // Both the exact URL, which carries chapter 501 and the name Chap1preview, and the
        // document's text are compared. A preview stored elsewhere or built from another chapter
        // fails.
        assertTrue(url.equals("/tenant/1/fidm/fidm_docpreview/501/attachments/Chap1preview.docx") && "Notes of the chapter".equals(text(url)), out);
    }

    @Test
    void aLibraryChaptersPreviewStartsOnItsMembersWithTheFixedOnesLocked() throws Exception {
        chapterDocument("Notes of the chapter");
        String data = J19Data.copy();
        // Only entity is set by the test. Year and period must come from filterMembers, and Year
        // is listed in filterReadDimNumbers so it is locked.
        String out = Launcher.run("form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", data, "app:fidm", "param:modelId=100",
                "param:chapterId=501", "param:previewFormType=\"4\"", "param:filterDimIdList=[\"3000000001001\",\"3000000001002\",\"3000000001003\"]",
                "param:filterMembers={\"year\":\"3001\",\"period\":\"4001\"}", "param:filterReadDimNumbers=[\"Year\"]",
                "set:entity=bcm_entitymembertree:2001", "click:btnpreview");
        // the chapter's year and period are preset and its fixed dimension (Year) locked; the preview is the chapter's document
        assertTrue(out.contains("setValue: period = 4001\nsetValue: year = 3001\nsetEnable: [year] = false\n"), out);
        // Same extraction as the design-page preview: the value after "returnDataToParent: ",
        // trimmed and deserialised.
        String url = ObjectSerialUtil.deSerializedBytes(out.substring(out.lastIndexOf("returnDataToParent: ") + 20).trim());
        // Only the URL's tail is fixed here, which ties it to chapter 501 and the name
        // chapterpreview.
        assertTrue(url.endsWith("/501/attachments/chapterpreview.docx") && "Notes of the chapter".equals(text(url)), out);
    }

    /**
     * Each dialog close carries one member and a fill type. The plugin must expand it through the
     * relation map the dialog returns, not through the model's tree.
     */
    @Test
    void batchGenerationOnABudgetModelExpandsSiblingLeafAndNonLeafRangesFromTheDialogsRelationMap() throws Exception {
        // The budget-model data is model100.json plus epm.json, with eb-batch.json adding the EB
        // members and template 12.
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-batch.json");
        // EB10 (…201) holds EB11 (…202) and EB12 (…203), which holds EB13 (…204)
        String closed = "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":%s,\\\"mname1\\\":\\\"x\\\",\\\"mnum1\\\":\\\"x\\\","
                + "\\\"filltypevalue1\\\":%s}]\",\"relationMap\":{\"3000000022201\":[3000000022202,3000000022203],\"3000000022203\":[3000000022204]}}";
        // control:entity=plugin lets the plugin handle the entity click that opens the
        // multi-select dialog. The four closed events then replay it with fill types 60, 90, 110
        // and 20; the first applies to member 202 and the rest to 201.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "param:modelId=24",
                "param:templateId=12", "param:type=\"batchgenerate\"", "control:entity=plugin", "click:entity", String.format(closed, "3000000022202", "60"),
                String.format(closed, "3000000022201", "90"), String.format(closed, "3000000022201", "110"), String.format(closed, "3000000022201", "20"));
        // EB11's siblings but itself (60); EB10's leaves (90), its members that have members below (110), its next level (20)
        String lists = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("pageCache.put: entityList = ")).map(l -> l.substring(28))
                .collect(java.util.stream.Collectors.joining(" "));
        // Traced through the relation map: 60 on 202 gives 202's siblings under 201 without
        // itself, [203]; 90 on 201 gives the leaves 204 and 202; 110 gives 203, the only child
        // with children; 20 gives 201's direct children. The order within each list is part of the
        // check.
        assertTrue("[3000000022203] [3000000022204,3000000022202] [3000000022203] [3000000022203,3000000022202]".equals(lists), out);
    }

    /**
     * My reports opened with a template and dimension info, as the generation hands it over, must
     * start on that template.
     */
    @Test
    void myReportsOpenedAfterAGenerationFocusesTheTemplateAndTakesTheReportsMembers() throws Exception {
        // diminfo arrives as a JSON string, hence the escaped quotes inside a quoted value.
        // show:entity makes the trace print the entity F7's loaded member.
        String out = Launcher.run("form", "fidm_myreportlist", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "param:templateId=11", "param:diminfo=\"{\\\"year\\\":3001,\\\"period\\\":4001,\\\"entity\\\":2001}\"", "show:entity");
        // the handed template (not the root catalog) is the focused node, and the F7s take the members the generation returned
        assertTrue(out.contains("pageCache.put: focusNodeId = 11\npageCache.put: headnodeid = 61\n") && out.contains("pageCache.put: parentNodeId = 62\n")
                && out.contains("setValue: period = 4001\nsetValue: year = 3001\nsetValue: entity = 2001\n")
                && out.contains("show: entity = bcm_entitymembertree{id=2001, number=E01, name=North,"), out);
    }

    /**
     * Changing the model field on an open list must rebuild the catalog tree from the new model.
     */
    @Test
    void myReportsSwitchedToAnotherModelShowsThatModelsTemplates() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/second-model.json");
        // The page opens on model 100 and then the model field is set to 23, which fires the
        // change.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", "data:" + file, "app:fidm", "field:model=fidm_model",
                "param:model=100", "set:model=fidm_model:23");
        // the tree is built again from model 23's catalogs and focused on its root
        String after = out.substring(out.indexOf("setVisible: [btn_upload] = false\n"));
        assertTrue(after.contains("pageCache.put: focusNodeId = null\npageCache.put: headnodeid = 65\npageCache.put: treelist = [{\"number\":\"root\","
                + "\"name\":\"Other templates\",\"id\":\"65\",\"type\":\"catalog\",\"parentid\":\"0\"}]\npageCache.put: focusNodeId = 65\n"), out);
    }

    /**
     * Import rows are checked one by one. Refused rows get their reasons and the run still reports
     * success for the rest.
     */
    @Test
    void permissionClassRowsWithATooLongNumberOrRemarkOrATakenNumberAreRefused() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json");
        // The import plugin runs on bcm_permissionclass with the rows file and model 22.
        String out = Launcher.run("import", PKG + "perm.FidmPermissionClassImport", "bcm_permissionclass", rows("permclass-refused-rows.json"), "data:" + file,
                "BcmModelId=22");
        // 21 characters of number, 101 of remark, PCA already stored (new mode); a remark of 100 passes
        assertTrue(out.equals("row 0: [字段“编码 ”输入长度超出限定范围[0,20]。]\nrow 1: [字段“备注”输入长度超出限定范围[0,100]。]\nrow 2: [本条数据已存在，无法新增。]\n"
                + "result: {\"data\":{},\"success\":true}\n"), out);
        com.alibaba.fastjson.JSONArray stored = J08Data.read(file).getJSONArray("bcm_permissionclass");
        // Two classes afterwards: the stored PCA and the new PC4, whose remark is exactly 100
        // characters. This proves the upper bound is inclusive.
        assertTrue(stored.size() == 2 && "PC4".equals(stored.getJSONObject(1).getString("number")) && stored.getJSONObject(1).getString("remark").length() == 100,
                stored.toJSONString());
    }

    /**
     * Data permission rows go through a sequence of checks, and the first failing one names the
     * row's reason.
     */
    @Test
    void dataPermissionRowsMissingAFieldOrRepeatedAreRefused() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json");
        // Same import shape as the permission classes, on bcm_auth_info under model 22.
        String out = Launcher.run("import", PKG + "perm.FidmDataAuthMainImport", "bcm_auth_info", rows("dataauth-refused-rows.json"), "data:" + file,
                "BcmModelId=22");
        // each of rows 0..7 breaks one rule in the order they are checked; row 8 is imported, row 9 repeats it
        assertTrue(out.equals("row 0: [不能导入其他体系！]\nrow 1: [用户或用户组.编码不能为空！]\nrow 2: [用户编码不能超过36个字符！]\nrow 3: [用户名称不能为空！]\n"
                + "row 4: [用户类型不能为空！]\nrow 5: [用户类型只允许填入bos_user或bos_usergroup！]\nrow 6: [权限类不能为空！]\nrow 7: [数据权限不能为空！]\n"
                + "row 9: [当前记录在文件中重复。]\nresult: {\"data\":{},\"success\":true}\n"), out);
        // Only row 8's record is stored, so a rule that let any other row through would raise the
        // count.
        assertTrue(J08Data.read(file).getJSONArray("bcm_auth_info").size() == 1, J08Data.read(file).toJSONString());
    }

    /**
     * reportperm "2" is the read-only permission that My reports hands to the editor.
     */
    @Test
    void aReportEditorOpenedReadOnlyRefusesToSave() throws Exception {
        // item:btn_save clicks save on the editor opened with reportperm "2".
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "param:reportperm=\"2\"", "item:btn_save");
        // the report handed read-only (as My reports hands a read-only report): its chapters are read-only and save asks nothing of the document
        assertTrue(out.contains("pageCache.put: chapterperm = 2\n") && out.endsWith("setVisible: [btn_save] = true\nshowTipNotification: 您没有该报告的读写权限。\n")
                && !out.contains("DATA_SAVE"), out);
    }

    /**
     * A submitted report must open with save disabled and a tip saying it is for viewing only.
     */
    @Test
    void aReportEditorOnASubmittedReportOpensForViewingOnly() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/report-submitted.json");
        // No permission parameter is given, so the read-only state can only come from the report's
        // stored status.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100");
        assertTrue(out.contains("setEnable: [btn_save] = false\nshowTipNotification: 当前报告已经已提交,无法进行编辑仅以查看功能打开。\n"), out);
    }

    /**
     * Generation needs a template node. A catalog focus and a missing model are refused at
     * different points.
     */
    @Test
    void myReportsAsksForATemplateWhenACatalogIsFocusedAndForAModelWhenNoneIsChosen() throws Exception {
        // Node 62 is a catalog, so both generate and batch generate are refused with the same tip.
        String catalog = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "nodeclick:treeview=62", "item:generatereport", "item:batchgeneratereport");
        // The trace also shows the click storing focus and parent, clearing reportperm and
        // enabling the flow buttons before the refusals.
        assertTrue(catalog.endsWith("pageCache.put: focusNodeId = 62\npageCache.put: parentNodeId = 61\npageCache.put: treenodeclick = 1\npageCache.remove: reportperm\n"
                + "setEnable: [delete, btn_submit, btn_back, btn_audit, btn_unaudit, btn_archiver, btn_cancelarchiver, btn_upload] = true\n"
                + "showTipNotification: 请选择一个模板。\nshowTipNotification: 请选择一个模板。\n"), catalog);
        // No model parameter is passed. equals pins the whole trace to the generate click's
        // refusal, so nothing else may run.
        String none = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "item:generatereport");
        assertTrue(none.equals("pageCache.put: treenodeclick = 0\nshowTipNotification: 请先选择体系\n"), none);
    }

    /**
     * Closing the class form with "success" under the btn_refresh callback must show the success
     * notice.
     */
    @Test
    void permissionClassSavedInItsFormIsToldAndTheListRefreshed() throws Exception {
        // The add button opens bcm_permissionclass carrying the model as model and fidmmodel, with
        // modeltype 1.
        String out = Launcher.run("form", "fidm_permclasslist", PKG + "perm.FIDMPermissionClassList", J19Data.copy(), "app:fidm", "param:dmmodelid=100",
                "item:btn_add", "closed:btn_refresh=\"success\"");
        assertTrue(out.endsWith("showForm: bcm_permissionclass {modeltype=1, model=100, fidmmodel=100}\nshowSuccessNotification: 保存成功。\n"), out);
    }

    /**
     * An EVENT_GETITEMID request must be answered with a numeric id, and the bookmark must be
     * stored under that same id.
     */
    @Test
    void anItemStartedOnTheWebOfficeDesignerGetsANewIdAndABookmarkForIt() throws Exception {
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_GETITEMID,{\"type\":\"text\",\"name\":\"Remark\",\"primaryKey\":\"P2\"}");
        // the client is answered a fresh item id, and the item's mark ({{Remark}}) is kept as the chapter's bookmark under that id
        String sent = "customcontrolap.setData[{\"data\":{\"type\":\"text\",\"itemId\":\"";
        String itemId = out.substring(out.indexOf(sent) + sent.length(), out.indexOf('"', out.indexOf(sent) + sent.length()));
        // The reply must echo the request's primaryKey P2 so the client can match it to its
        // request.
        assertTrue(itemId.matches("\\d+") && out.contains("\"dataType\":\"DATA_GETITEMID_RESULT\",\"primaryKey\":\"P2\"}]\n"), out);
        // Same bookmark read as for the added component, taking the last KEY_BOOKMARKS value up to
        // the end of its line.
        String marks = out.substring(out.lastIndexOf("KEY_BOOKMARKS = ") + 16, out.indexOf('\n', out.lastIndexOf("KEY_BOOKMARKS = ")));
        String bookmarks = String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(marks));
        // A text item's mark key starts with Mtext_ where a table's starts with Mtable_.
        assertTrue(bookmarks.matches("\\[\\{itemId=" + itemId + ", key=Mtext_\\w+\\}\\]"), bookmarks);
    }

    /**
     * Turning the name rule on then off must restore a typed name. Generation then stops at the
     * first template dimension without a member.
     */
    @Test
    void generationMissingAMemberIsRefusedAndTheNameRuleTurnedOffClearsTheName() throws Exception {
        // Only entity is set, and usenamerule is toggled twice before generating.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", J19Data.copy(), "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:usenamerule=true", "set:usenamerule=false", "click:btn_generate");
        // the rule turned on shows its label, turned off empties the name for typing; a template dimension without its member stops generation
        assertTrue(out.matches("(?s).*\nsetValue: reportname = 名称生成规则\nsetEnable: \\[reportname\\] = false\nsetValue: reportname = null\n"
                + "setEnable: \\[reportname\\] = true\nshowTipNotification: (Year|Period)不能为空。\n"), out);
    }

    /**
     * Each row action checks for a ticked report before doing anything.
     */
    @Test
    void myReportsRowActionsWithoutASelectedReportAskForOne() throws Exception {
        // Six items are clicked with no row selected.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "item:report_cat", "item:report_edit", "item:btn_upload", "item:delete", "item:btn_submit", "item:btn_downloadword");
        // open (view, edit), upload, delete, submit and download each need a report ticked: none opens, changes or downloads anything
        assertTrue(out.endsWith("setVisible: [btn_upload] = false\n" + String.join("", java.util.Collections.nCopies(6, "showTipNotification: 请选择一行数据。\n"))),
                out);
    }

    /**
     * template-nochapter.json gives template 13 no chapters under model 22.
     */
    @Test
    void theWebOfficeDesignerOfATemplateWithoutChaptersShowsHowToAddOne() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/template-nochapter.json");
        // The designer is opened without any event, so all output comes from loading.
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=13", "param:KEY_MODEL_ID=22");
        // the client is told to add a chapter, no document is opened, and the blank one's message is marked as no change
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。\"")
                && out.endsWith("pageCache.put: NO_CHAPTER_MARK = 1\n") && !out.contains("webofficeap.open"), out);
    }

    /**
     * The row click must store reportperm 2 and disable the flow buttons. Editing must pass
     * reportperm=2 on to the editor's URL.
     */
    @Test
    void aReadOnlyReportsRowDisablesMyReportsFlowButtonsAndOpensItsEditorReadOnly() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/report-readonly.json");
        // list@billlistap:name prints each row's name. The row click selects report 33 and
        // item:report_edit opens the editor.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", "data:" + file, "app:fidm", "field:model=fidm_model",
                "param:model=100", "nodeclick:treeview=11", "list@billlistap:name", "rowclick:billlistap=0", "item:report_edit");
        // user 1 administers no disclosure model here; report 33's permission class gives them read only: the flow buttons go, the editor opens read-only
        assertTrue(out.contains("row: {id=33, name=Report1}\npageCache.put: reportperm = 2\nsetEnable: [delete, btn_submit, btn_back, btn_audit, btn_unaudit, "
                + "btn_archiver, btn_cancelarchiver, btn_upload] = false\n") && out.endsWith("&report_id=33&dmmodelid=100&appId=fidm&reportperm=2\n"), out);
    }

    /**
     * A lock held by another user turns the chapter to viewing only, and no lock is taken for the
     * current user.
     */
    @Test
    void aChapterAnotherUserHoldsOpensForViewingOnly() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/chapter-locked.json");
        // Opened without reportperm, so the read-only state comes from the lock alone.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100");
        // chapter 501 is locked by User2 (a lock of the platform's lock table): told so, and save, finalize and draft are hidden
        assertTrue(out.contains("showTipNotification: 当前章节已被User2锁定，请使用查看方式查看。\npageCache.put: othlockedchapter = [\"501\"]\n")
                && out.endsWith("setVisible: [btn_save, btn_finalize, btn_draft] = false\n") && !out.contains("curlockedchapter"), out);
    }

    /**
     * All members are set but reportname is not, so only the name check can refuse the generation.
     */
    @Test
    void aReportGeneratedWithoutANameIsRefused() throws Exception {
        String data = J19Data.copy();
        // isedit is false and no name rule is set, so the name stays empty.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        // Checked on the tail, after any value setting that the form's load prints.
        assertTrue(out.endsWith("showTipNotification: 报告名称不能为空。\n"), out);
    }

    /**
     * Picking a period needs a scenario first, and the period F7's filter must then follow the
     * template and permissions.
     */
    @Test
    void thePreviewsPeriodIsPickedOnlyAfterTheScenario() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/custom-dimension.json");
        // Indices 11 and 12 are both "f7:period". The first run opens the F7 twice with no
        // scenario.
        String[] run = {"form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", "data:" + file, "app:fidm", "param:modelId=100",
                "param:templateId=11", "control:period=plugin", "field:period=bcm_periodmembertree", "control:scenario=plugin",
                "field:scenario=bcm_scenemembertree", "f7:period", "f7:period"};
        // The first run must end with the missing-scenario exception.
        assertTrue(Launcher.run(run).endsWith("exception: kd.bos.exception.KDBizException: 请先选择情景。\n"));
        // Replacing index 11 makes the second run set scenario 2401 and then open the period F7
        // once.
        run[11] = "set:scenario=bcm_scenemembertree:2401";
        // the template's period members of the model, no relative period, those the user may read and write
        String out = Launcher.run(run);
        // The filter limits to model 100 and the template's period dimension, excludes LastPeriod
        // and CurrentPeriod, and keeps only ids the user may read and write (here 4001).
        assertTrue(out.endsWith("f7: period bcm_periodmembertree {} [model = 100 and (dimension = 3000000001003), number != LastPeriod and "
                + "(number != CurrentPeriod), id in [4001]] []\n"), out);
    }

    /**
     * The WPS plugin editor saves in two steps: the server asks for the document, and the client's
     * EVENT_SAVE delivers it.
     */
    @Test
    void theWpsPluginReportEditorsSaveAsksTheEditorForItsDocument() throws Exception {
        // Same parameters as the WPS editor test but without reportperm, so chapter 501 is
        // writable.
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save");
        // chapter 501 is writable and named: the front end is asked for the document (its EVENT_SAVE stores it)
        assertTrue(out.matches("(?s).*\nclient.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_SAVE\"}]\n"), out);
    }

    /**
     * A user group's code and name must match a stored group. Otherwise the row is refused and
     * nothing is written.
     */
    @Test
    void aDataPermissionOfAUserGroupNamedOtherwiseIsRefused() throws Exception {
        // usergroup.json adds the group G1 named Finance.
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/usergroup.json");
        // The rows resource is resolved from /j20/ as a file-system path.
        String rows = java.nio.file.Paths.get(J20ActionsTest.class.getResource("/j20/dataauth-group-misnamed.json").toURI()).toString();
        String out = Launcher.run("import", PKG + "perm.FidmDataAuthMainImport", "bcm_auth_info", rows, "data:" + file, "BcmModelId=22");
        // group G1 is stored as Finance: the row naming it Sales is refused and nothing is stored
        assertTrue(out.startsWith("row 0: [系统中不存在用户组编码为G1且用户名称为Sales的用户！]\n"), out);
        // Either the table was never created or it is empty; both mean no permission was stored.
        assertTrue(!J08Data.read(file).containsKey("bcm_auth_info") || J08Data.read(file).getJSONArray("bcm_auth_info").isEmpty(), J08Data.read(file).toJSONString());
    }

    /**
     * The name rule combines the template number with date parts of the run's day.
     */
    @Test
    void aNameRuleOfTheTemplateNumberAndTodaysDateNamesTheReport() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/date-rule.json");
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "set:usenamerule=true", "click:btn_generate");
        // Success is checked before the name, so a failed generation shows its trace.
        assertTrue(out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        // template number, " ", the date as year-month-day, "-", month-day, "-", day
        java.time.LocalDate today = java.time.LocalDate.now();
        // Expected as "T1 " plus eight digits of year, month and day, then "-" with month and day,
        // then "-" with day. The date is taken while the test runs.
        String name = "T1 " + today.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-MMdd-dd"));
        com.alibaba.fastjson.JSONArray reports = J08Data.read(file).getJSONArray("fidm_report");
        // The last fidm_report record is the one this run generated.
        assertTrue(name.equals(reports.getJSONObject(reports.size() - 1).getString("name")), reports.toJSONString());
    }

    /**
     * On a budget model the plan members are stored as report fields, and the data type also
     * becomes a dimension row.
     */
    @Test
    void aReportGeneratedOnABudgetModelKeepsItsMembersAndTheDataTypeAlsoAsADimensionRow() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        // eb-datatype.json adds a data type dimension and member 2601 to the budget test data.
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-batch.json", "../j20/eb-datatype.json");
        // Budget period, version and data type are declared on their epm member trees so the set
        // arguments can assign them.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=24", "param:templateId=12", "param:type=\"generate\"", "field:budgetperiod=epm_bperiodmembertree",
                "field:version=epm_versionmembertree", "field:datatype=epm_datatypemembertree", "set:entity=epm_entitymembertree:2202", "set:budgetperiod=2301",
                "set:version=2401", "set:datatype=2601", "set:reportname=Plan", "set:isedit=false", "click:btn_generate");
        // The F7 info handed back holds version, budget period and entity but not data type.
        assertTrue(out.endsWith("returnDataToParent: {f7Info={\"version\":2401,\"budgetperiod\":2301,\"entity\":2202}}\nparent.showSuccessNotification: 保存成功。\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // Index 0: the test expects this report to be the only one in the data.
        com.alibaba.fastjson.JSONObject report = records.getJSONArray("fidm_report").getJSONObject(0);
        com.alibaba.fastjson.JSONObject dim = records.getJSONArray("fidm_report_dim").getJSONObject(0);
        assertTrue("Plan".equals(report.getString("name")) && report.getLongValue("epmentity") == 2202 && report.getLongValue("budgetperiod") == 2301
                && report.getLongValue("version") == 2401 && report.getLongValue("datatype") == 2601, report.toJSONString());
        // One dimension row for the data type, tied to the new report, member 2601 and the
        // epm_dimension type.
        assertTrue(records.getJSONArray("fidm_report_dim").size() == 1 && dim.getLongValue("report") == report.getLongValue("id")
                && dim.getLongValue("dimid") == 3000000002103L && dim.getLongValue("dimmemberid") == 2601 && "epm_dimension".equals(dim.getString("dimtype")),
                dim.toJSONString());
    }

    /**
     * With no model handed in, the list takes the model the user last chose in the disclosure app.
     */
    @Test
    void thePermissionClassListOpensOnTheUsersLastDisclosureModel() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/userselect.json");
        // events:new fires the new-form event so the model default is applied before btn_add is
        // clicked.
        String out = Launcher.run("form", "fidm_permclasslist", PKG + "perm.FIDMPermissionClassList", "data:" + file, "app:fidm", "events:new",
                "field:model=fidm_model", "item:btn_add");
        // no model handed: user 1's last choice in the disclosure app (model 100) is taken, and a class is added on it
        assertTrue(out.startsWith("setValue: model = 100\npageCache.put: dmmodelid = 100\n")
                && out.endsWith("showForm: bcm_permissionclass {modeltype=1, model=100, fidmmodel=100}\n"), out);
    }

    /**
     * Report 34 has no chapters, so save, reset and finalize each stop at the chapter check.
     */
    @Test
    void theWebOfficeReportEditorOfAReportWithoutChaptersAsksForAChapterToSaveResetOrFinalize() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/report-nochapter.json");
        String out = Launcher.run("form", "fidm_webofficereport_edit", PKG + "weboffice.WebOfficeReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=34", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save", "item:btn_reset", "item:btn_finalize");
        // One tip per clicked item, and the three come in click order.
        String ask = "showTipNotification: 请先选择“章节”。\n";
        // No showConfirm shows that reset and finalize were refused before asking the user
        // anything.
        assertTrue(out.endsWith("setVisible: [btn_save] = true\n" + ask + ask + ask) && !out.contains("showConfirm"), out);
    }

    /**
     * Confirming the audit dialog on a report still at status 1 is refused after the flow page,
     * and the status is left unchanged.
     */
    @Test
    void anAuditConfirmedOnTheReportViewOfAnUnsubmittedReportIsRefused() throws Exception {
        String data = J19Data.copy();
        // The closed event replays the flow page's confirmation with remark "ok" under the status
        // callback's id.
        String out = Launcher.run("form", "fidm_webofficereport_view", PKG + "weboffice.WebOfficeReportViewPlugin", data, "app:fidm",
                "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "item:btn_audit", "closed:updateReportStatuscallBackId_C={\"remark\":\"ok\"}");
        // report 33 is unsubmitted (status 1): the flow page is shown, its confirmation refused with the reason, the status kept
        assertTrue(out.endsWith("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行审核，是否继续？}\n"
                + "showMessage: 报告 Report1 审核失败，审核只能操作已提交状态的报告。\n"), out);
        // Read from the stored data: report 33 still has status "1".
        assertTrue(J19Data.stored(data).contains("\"id\":33,\"number\":\"R1\",\"name\":\"Report1\",\"status\":\"1\""), J19Data.stored(data));
    }

    /**
     * A document upload with no EVENT_SAVE before it has no pending save to attach to, so it is
     * refused.
     */
    @Test
    void aDocumentUploadedToTheWebOfficeDesignerThatNoSaveAskedForIsRefused() throws Exception {
        String data = J19Data.copy();
        // A JSON resource is used as the uploaded file.
        String file = java.nio.file.Paths.get(J20ActionsTest.class.getResource("/j20/report-nochapter.json").toURI()).toString();
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "upload:webofficeap=" + file);
        // no EVENT_SAVE came before: nothing to store it with, chapter 501 keeps its document
        assertTrue(out.endsWith("showErrorNotification: 请上传文档。\n"), out);
        // Chapter 501's url still points to its original document after the refused upload.
        assertTrue(J19Data.stored(data).contains("\"id\":501,\"number\":\"C1\",\"name\":\"Chap1\",\"sequence\":1,\"url\":\"j19/chap1.docx\""), J19Data.stored(data));
    }

    /**
     * The WPS plugin designer of a chapterless template only informs the client.
     */
    @Test
    void theWpsPluginDesignerOfATemplateWithoutChaptersAsksForAChapter() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/template-nochapter.json");
        // Same template 13 and model 22 as the WebOffice designer test.
        String out = Launcher.run("form", "fidm_wpsplugindesign", PKG + "wpsplugin.WpsPluginDesignPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=13", "param:KEY_MODEL_ID=22");
        // the client is told to add a chapter; no document is loaded, none kept for a chapter, no chapter locked
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。\"")
                && !out.contains("pageConfig") && out.endsWith("pageCache.put: KEY_CHAPTER_VUE = null\n"), out);
    }

    /**
     * The PDF download rebuilds the Word document before converting it. A failed conversion must
     * stop the download but keep the rebuilt document.
     */
    @Test
    void aPdfDownloadWithoutAConversionServiceIsRefusedAfterTheReportIsRebuilt() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        // disclosure-cube.json from j19 is copied through J13Data and passed as a data argument.
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j19", "disclosure-cube.json");
        // select:billlistap ticks report 33 directly, without a row click.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=100", "select:billlistap=fidm_report:33", "item:btn_downloadpdf");
        // the report's Word document is rebuilt from its chapters, but no preview service turns it into a PDF: nothing is downloaded
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 生成pdf文件失败，请检查预览服务是否可用。\n") && !out.contains("download"), out);
        // The rebuilt document's URL is stored on report 33 even though the PDF step failed.
        assertTrue(J19Data.stored(data).contains("\"docurl\":\"/tenant/1/fidm/fidm_report_edit/33/attachments/Report1.docx\""), J19Data.stored(data));
    }

    /** Records where chapter 501 holds module 9001 under bookmark BM1 (j19/var-module.json). */
    private static String bookmarked() throws Exception {
        return "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/var-module.json");
    }

    /**
     * Deleting component 9001 must remove its bookmark BM1 from the document through the client
     * control.
     */
    @Test
    void aComponentDeletedOnTheWebOfficeDesignerDeletesItsBookmarkInTheDocument() throws Exception {
        // The custom event sends only the component id. The bookmark has to be looked up from the
        // stored records.
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", bookmarked(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_MODULE_DELETE,{\"id\":\"9001\"}");
        // the client deleted component 9001: its mark BM1 is taken out of the document
        assertTrue(out.endsWith("client.invokeControlMethod: webofficeap.deleteMarks[[BM1]]\n"), out);
    }

    /**
     * A focus event for component 9001 makes the editor locate its bookmark BM1 through the client
     * control.
     */
    @Test
    void aComponentFocusedInTheWebOfficeReportEditorLocatesItsBookmark() throws Exception {
        // Same bookmarked data as the designer delete test, opened in the report editor on report
        // 33.
        String out = Launcher.run("form", "fidm_webofficereport_edit", PKG + "weboffice.WebOfficeReportEditPlugin", bookmarked(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "custom:customcontrolap=EVENT_FOCUS_BOOKMARK,{\"id\":\"9001\"}");
        // the client focused component 9001: the editor goes to its mark BM1
        assertTrue(out.endsWith("client.invokeControlMethod: webofficeap.locateMark[BM1]\n"), out);
    }
}

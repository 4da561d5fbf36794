/*
 * Runs disclosure list, editor and dialog plug-ins on a fresh cube copy and checks their output
 * trails, stored records and produced files. Tests that touch chapter documents first put a
 * one-paragraph Word file into the attachment file service with document(); afterwards text()
 * reads the first paragraph back from wherever the plug-in wrote its copy. data() gives each run
 * its own copy, so the records one test saves or deletes never reach another test. A few tests
 * patch the copied JSON (extra chapter, assignment rows, service answers) and write it back before
 * calling Launcher.run.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetPreviewPlugin;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateEditPlugin;
import kd.fi.bcm.j13.J13Data;

/**
 * J17..J20 actions (records j19/disclosure-cube.json: the j19 records with long entity ids, the source model's process dimension,
 * its OLAP data source and two cells): data set preview result, batch report generation, chapter preview, my-report list actions, design toolbar, the upload dialog's attachment flag, report editor, design chapter tree, data set filter rows, module repository delete, template list, data set list, permission classes, dimension member search and export, member picker.
 */
class J19DisclosureActionsTest {
    /**
     * A new copy on every call: tests that delete or rename records must not leak those writes.
     */
    private static String data() throws Exception {
        return "data:" + J13Data.copy("j19", "disclosure-cube.json");
    }

    /** A Word document with one paragraph, put in the file service under that path. */
    static void document(String path, String text) throws Exception {
        // Both the document and the buffer are closed by try-with-resources once the upload has
        // its bytes.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    /** The first paragraph of the Word document at that path of the file service. */
    private static String text(String path) throws Exception {
        // Fails if the file service has nothing at that path or the bytes are not a Word document.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path); XWPFDocument doc = new XWPFDocument(in)) {
            // get(0) throws when the document has no paragraph.
            return doc.getParagraphs().get(0).getText();
        }
    }

    /**
     * With the unchanged cube data the preview needs no member prompt and opens the result form at
     * once.
     */
    @Test
    void dataSetPreviewShowsTheValueTheFormulaEngineReadsFromTheCube() throws Exception {
        String out = Launcher.run("form", "fidm_previewds", DataSetPreviewPlugin.class.getName(), data(), "app:fidm", "param:dmmodelid=\"100\"",
                "param:dataset_id=5001");
        String shown = "showForm: fidm_preview_multi_line {result=";
        assertTrue(out.contains(shown), out);
        String result = out.substring(out.indexOf(shown) + shown.length(), out.indexOf(", dmmodelid=100}"));
        // The cast selects String.valueOf(Object); the single cell read gives FMONEY 12.5.
        assertEquals("[{FMONEY=12.5}]", String.valueOf((Object) ObjectSerialUtil.deSerializedBytes(result)));
    }

    /**
     * Batch generation takes its entities from the multi-member picker and names each report from
     * the entity and the template.
     */
    @Test
    void batchGenerationNamesOneReportPerPickedEntityByTheTemplatesRule() throws Exception {
        // Generation reads chapter documents, so the Word file must be in the file service first.
        document("j19/chap1.docx", "Notes of the year");
        String data = data();
        // The closed multiF7 payload returns one entity, 3000000002001 North; year 3001 and period
        // 4001 complete the dimensions.
        String out = Launcher.run("form", "fidm_report_generate", ReportGenerateEditPlugin.class.getName(), data, "app:fidm", "field:isedit=boolean",
                "param:modelId=100", "param:templateId=11", "param:type=\"batchgenerate\"", "control:entity=plugin", "click:entity",
                "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":3000000002001,\\\"mname1\\\":\\\"North\\\",\\\"filltypevalue1\\\":10}]\"}",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        // The picked entity shows as its name, and the run ends with the return to the parent and
        // the success notification shown there.
        assertTrue(out.contains("setValue: entity = North\n") && out.endsWith("returnDataToParent: {f7Info={}}\nparent.showSuccessNotification: 保存成功。\n"), out);
        String stored = J19Data.stored(data);
        // For entity North and template Tmpl1 the report is named North-Tmpl1-1, and it stores the
        // entity id.
        assertTrue(stored.contains("\"name\":\"North-Tmpl1-1\"") && stored.contains("\"bcmentity\":3000000002001"), stored);
    }

    /**
     * The preview shows a copy of chapter 501's document under the preview form's attachments, not
     * the original path.
     */
    @Test
    void chapterRepositoryPreviewsACopyOfTheChaptersDocument() throws Exception {
        document("j19/chap1.docx", "Notes of the year");
        String out = Launcher.run("form", "fidm_chapterrepository", kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin.class.getName(),
                data(), "app:fidm", "param:dmmodelid=100", "select:billlistap=fidm_chapter:501", "item:bar_preview");
        // The URL follows this prefix to the end of the trail; trim drops the final newline.
        String opened = "openUrl: fidm_docpreview?hideAddressBar=true&url=";
        assertTrue(out.contains(opened), out);
        String url = out.substring(out.indexOf(opened) + opened.length()).trim();
        // The copy lives in the tenant's fidm_docpreview attachments for chapter 501.
        assertTrue(url.startsWith("/tenant/1/fidm/fidm_docpreview/501/attachments/"), url);
        // The copy keeps the paragraph written by document().
        assertEquals("Notes of the year", text(url));
    }

    /**
     * The list plug-in's class name, which the list also hands on as classname to the forms it
     * opens.
     */
    private static final String MY_REPORTS = kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin.class.getName();

    /**
     * One run walks the list's toolbar: both generate forms, the report editor URL, the upload
     * dialog and a confirmed delete.
     */
    @Test
    void myReportListOpensTheReportPagesAndDeletesAnUnsubmittedReport() throws Exception {
        String data = data();
        // Template node 11 is clicked first, because the generate forms need its id; report 33 is
        // then selected for edit, upload and delete.
        String out = Launcher.run("form", "fidm_myreport", MY_REPORTS, data, "app:fidm", "field:model=fidm_model", "param:model=100",
                "nodeclick:treeview=11", "item:generatereport", "item:batchgeneratereport", "select:billlistap=fidm_report:33", "item:report_edit",
                "item:btn_upload", "item:delete", "confirm:deleteReport=Yes");
        // Both forms share every parameter except type.
        String generate = "showForm: fidm_report_generate {classname=" + MY_REPORTS + ", modelId=100, templateId=11, type=";
        assertTrue(out.contains(generate + "generate}\n") && out.contains(generate + "batchgenerate}\n"), out);
        // The editor opens by URL with the model, the report and the app as query parameters.
        assertTrue(out.contains("openUrl: fidm_cat_report?hideAddressBar=true&KEY_MODEL_ID=100&report_id=33&dmmodelid=100&appId=fidm"), out);
        assertTrue(out.contains("showForm: fidm_report_upload {pkId=33}\n") && out.endsWith("showSuccessNotification: 删除成功。\n"), out);
        // Report1 is report 33, and the delete removed it from the stored records.
        assertTrue(!J19Data.stored(data).contains("\"name\":\"Report1\""));
    }

    /**
     * The Word download rebuilds report 33 from its chapter documents and saves the result as
     * Report1.docx under the report's attachments.
     */
    @Test
    void myReportListDownloadsTheReportRebuiltFromItsChapters() throws Exception {
        document("j19/chap1.docx", "Notes of the year");
        String out = Launcher.run("form", "fidm_myreport", MY_REPORTS, data(), "app:fidm", "field:model=fidm_model", "param:model=100",
                "select:billlistap=fidm_report:33", "item:btn_downloadword");
        String download = "client.addAction: download http://localhost:8080/ierp/attachment/download.do?path=";
        // The download action, pointing at the rebuilt file, must end the trail.
        assertTrue(out.endsWith(download + "/tenant/1/fidm/fidm_report_edit/33/attachments/Report1.docx\n"), out);
        // The rebuilt file carries the chapter's paragraph.
        assertEquals("Notes of the year", text("/tenant/1/fidm/fidm_report_edit/33/attachments/Report1.docx"));
    }

    /**
     * In the design toolbar, preview opens the report preview, save sends DATA_SAVE to the editor,
     * and exit on a changed document raises the confirm.
     */
    @Test
    void designToolbarPreviewsTheChapterAsksTheEditorToSaveAndConfirmsLeavingAChangedDocument() throws Exception {
        document("j19/chap1.docx", "Notes of the year");
        // The document-changed event comes after btn_exit, so the confirm at the end answers the
        // editor's report.
        String out = Launcher.run("form", "fidm_wpsplugindesign", kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginDesignPlugin.class.getName(), data(),
                "app:fidm", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "item:btn_preview", "item:btn_save", "item:btn_exit", "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":true}");
        // previewFormType 1 and chapter 501, the chapter opened on the all tab.
        assertTrue(out.contains("showForm: fidm_report_preview {chapter=501, templateId=11, modelId=100, previewFormType=1}\n"), out);
        assertTrue(out.contains("\"dataType\":\"DATA_SAVE\"}]\n") && out.contains("\"dataType\":\"DATA_DOCUMENT_CHANGED\""), out);
        // The confirm carries the close callback id, unlike the chapter switch callback used
        // elsewhere.
        assertTrue(out.endsWith("showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ [callbackid_chapter_close]\n"), out);
    }

    /**
     * Closing the upload dialog stores attachmentflag 1 when a file is attached and 0 when none is
     * left.
     */
    @Test
    void closingTheUploadDialogFlagsWhetherTheReportHasAttachments() throws Exception {
        // data() runs first; its copy lives in target/j19, the directory the note file is written
        // to.
        String data = data();
        java.nio.file.Path note = java.nio.file.Files.write(java.nio.file.Paths.get("target", "j19", "note.txt"), "hello".getBytes("UTF-8"));
        String upload = kd.fi.bcm.formplugin.disclosure.report.ReportUploadPlugin.class.getName();
        // Uploads the note to report 33 and closes the dialog.
        Launcher.run("form", "fidm_report_upload", upload, data, "app:fidm", "param:pkId=\"33\"", "upload:attachmentpanelap=" + note, "close");
        // The flag is stored as the string "1".
        assertTrue(J19Data.stored(data).contains("\"attachmentflag\":\"1\""), J19Data.stored(data));
        // The upload uid is derived from the file name, note.txt, so this removes the file
        // uploaded above.
        Launcher.run("form", "fidm_report_upload", upload, data, "app:fidm", "param:pkId=\"33\"", "remove:attachmentpanelap={\"uid\":\"rc-upload-note.txt\"}", "close");
        assertTrue(J19Data.stored(data).contains("\"attachmentflag\":\"0\""), J19Data.stored(data));
    }

    /**
     * A data set changed after its save is saved again before the preview opens, once the user
     * confirms.
     */
    @Test
    void dataSetEditorSavesAChangeBeforeOpeningThePreviewOnceConfirmed() throws Exception {
        String data = data();
        // The first btn_ok saves DS2; the rename to Revenue2 is left unsaved when preview is
        // clicked.
        String out = Launcher.run("form", "fidm_dataset_single_edit", kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetSingleEditPlugin.class.getName(), data,
                "app:fidm", "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:number=DS2", "set:name=Revenue", "set:datasrctype=1",
                "set:datasrcid=100", "set:expression=E.E01", "set:defvalue=0", "click:btn_ok", "set:name=Revenue2", "click:preview",
                "confirm:dataset_preview_confirm=Yes");
        assertTrue(out.contains("showConfirm: 数据已修改，是否保存并跳转至预览页面？ [dataset_preview_confirm]\n"), out);
        // (?s) lets .* span lines; dataset_id is matched as any digits because the new id is
        // generated.
        assertTrue(out.matches("(?s).*showForm: fidm_previewds \\{dmmodelid=100, dataset_id=\\d+}\n"), out);
        String stored = J19Data.stored(data);
        // The confirmed save wrote the new name.
        assertTrue(stored.contains("\"name\":\"Revenue2\""), stored);
    }

    /**
     * The report editor downloads the chapter file, resets component data after a confirm,
     * finalizes the chapter and returns it to draft.
     */
    @Test
    void reportEditorDownloadsResetsFinalizesAndReturnsTheChapterToDraft() throws Exception {
        document("j19/chap1.docx", "Notes of the year");
        String out = Launcher.run("form", "fidm_wpspluginreport_edit", kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginReportEditPlugin.class.getName(),
                data(), "app:fidm", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "item:btn_downloadword", "item:btn_reset", "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes",
                "item:btn_finalize", "item:btn_draft");
        // Both status notifications appear, the draft one last, and no lock message appears
        // anywhere in the trail.
        assertTrue(out.contains("showSuccessNotification: 定稿成功。\n") && out.endsWith("showSuccessNotification: 改为草稿。\n") && !out.contains("锁定"), out);
        // The download points at the chapter's own stored document path.
        assertTrue(out.contains("client.addAction: download http://localhost:8080/ierp/attachment/download.do?path=j19/chap1.docx\n"), out);
        assertTrue(out.contains("showConfirm: 请确认是否重置本编辑内容中的组件数据？ [REPORT_RESET_CLOSEDCALLBACK]\n"), out);
        // The reset is sent to the editor as DATA_MODULEDATARESET for chapter 501, with any
        // timestamp.
        assertTrue(out.matches("(?s).*setData\\[\\{\"data\":\\{\"id\":501},\"t\":\\d+,\"dataType\":\"DATA_MODULEDATARESET\".*"), out);
    }

    /**
     * With two chapters, moving chapter 502 up swaps the sequences, and disabling it turns its
     * enable flag to 0.
     */
    @Test
    void designChapterTreeMovesAChapterUpAndDisablesIt() throws Exception {
        document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J13Data.copy("j19", "disclosure-cube.json");
        com.alibaba.fastjson.JSONObject records = J13Data.read(file);
        // A copy of chapter 501 that becomes 502. The puts replace only top-level keys, so 501
        // keeps its own values.
        com.alibaba.fastjson.JSONObject second = (com.alibaba.fastjson.JSONObject) records.getJSONArray("fidm_chapter").getJSONObject(0).clone();
        // Sequence 2 places the new chapter after C1 before the move.
        second.fluentPut("id", 502).fluentPut("number", "C2").fluentPut("name", "Chap2").fluentPut("sequence", 2);
        records.getJSONArray("fidm_chapter").add(second);
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String out = Launcher.run("form", "fidm_wpsdesign", kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin.class.getName(), "data:" + file, "app:fidm",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "nodeclick:treechapterlist=502", "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":false}", "click:btn_up", "click:btn_addchapter",
                "item:btn_disable_item");
        // The add form gets the model and template ids, and the disable notification ends the run.
        assertTrue(out.contains("showForm: fidm_chapter {KEY_MODEL_ID=100, templateId=11}\n") && out.endsWith("showSuccessNotification: 禁用成功。\n"), out);
        StringBuilder chapters = new StringBuilder();
        // Builds number + sequence + enable for each chapter, in file order.
        J13Data.read(file).getJSONArray("fidm_chapter").forEach(c -> chapters.append(((com.alibaba.fastjson.JSONObject) c).getString("number"))
                .append(((com.alibaba.fastjson.JSONObject) c).getString("sequence")).append(((com.alibaba.fastjson.JSONObject) c).getString("enable")).append(' '));
        // C1 now has sequence 2 and enable 1; C2 has sequence 1 and enable 0.
        assertEquals("C121 C210 ", chapters.toString());
    }

    /**
     * In the filter entry, a row without a value is refused, and the message names that row.
     */
    @Test
    void dataSetFilterNamesTheRowThatLacksAValue() throws Exception {
        String out = Launcher.run("form", "fidm_dsfilter_entry", kd.fi.bcm.formplugin.disclosure.design.DatasetFilterEntryPlugin.class.getName(), data(),
                "app:fidm", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "param:datasetId=5001", "control:entryentity.dimension=ComboEdit",
                "field:entryentity.dimension=text", "field:entryentity.seq=int", "rows:entryentity=2", "row:entryentity=0", "set:entryentity.link[0]=and",
                "set:entryentity.dimension[0]=3000000001001", "set:entryentity.condition[0]==", "closed:singleMemberF7=record:bcm_entitymembertree:3000000002001",
                "row:entryentity=1", "set:entryentity.link[1]=and", "set:entryentity.dimension[1]=3000000001001", "set:entryentity.condition[1]==", "click:btnok");
        // Rows are numbered from 1 in the message, so entry index 1 is row 2.
        assertTrue(out.endsWith("showErrorNotification: 第 2 行请录入“筛选值”。\n"), out);
    }

    /**
     * An enabled component cannot be deleted; after it is disabled, the same delete goes through.
     */
    @Test
    void moduleRepositoryDeletesAComponentOnlyOnceDisabled() throws Exception {
        String data = "data:" + J13Data.copy("j17", "disclosure-j18.json");
        // The selection is repeated before each toolbar item so that every action has a selected
        // row.
        String select = "select:billlistap=fidm_modulerepository:601";
        String out = Launcher.run("form", "fidm_modulerepositorylist", kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin.class.getName(), data,
                "app:fidm", "param:dmmodelid=22", select, "item:bar_delete", "confirm:callbackid_del_confirm=Yes", select, "item:bar_disable", select,
                "item:bar_delete", "confirm:callbackid_del_confirm=Yes");
        // The first delete is refused for the enabled Comp1, and the disable follows.
        assertTrue(out.contains("showTipNotification: 组件【Comp1】已启用，不可删除。\nshowSuccessNotification: 禁用成功。\n"), out);
        // The second delete removes exactly one record, and CP1 is gone from the file.
        assertTrue(out.endsWith("showSuccessNotification: 成功删除1条数据。\n") && !J19Data.stored(data).contains("\"number\":\"CP1\""), out);
    }

    /**
     * The template list opens the add form for the clicked catalog, copies template 11 together
     * with its chapters, and opens base info by id.
     */
    @Test
    void templateListAddsCopiesWithChaptersAndEditsBaseInfo() throws Exception {
        java.nio.file.Path file = J13Data.copy("j17", "disclosure-j18.json");
        String out = Launcher.run("form", "fidm_templatelist", kd.fi.bcm.formplugin.disclosure.template.DiscTemplateListPlugin.class.getName(), "data:" + file,
                "app:fidm", "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:templatecatalog=62", "item:bar_add", "select:billlistap=fidm_template:11",
                "item:bar_copy", "select:billlistap=fidm_template:11", "item:bar_baseinfo");
        String list = kd.fi.bcm.formplugin.disclosure.template.DiscTemplateListPlugin.class.getName();
        // The add form gets the caller, the model and catalog 62; the copy notification comes
        // right after it.
        assertTrue(out.contains("showForm: fidm_template {classname=" + list + ", modelId=22, templateCatalogId=62}\nshowSuccessNotification: 复制成功。\n"), out);
        assertTrue(out.endsWith("showForm: fidm_template {templateId=11}\n"), out);
        com.alibaba.fastjson.JSONObject records = J13Data.read(file);
        // The copy is numbered T1copy.
        assertTrue(records.getJSONArray("fidm_template").toJSONString().contains("\"number\":\"T1copy\""), records.toJSONString());
        // Chapter C1 now exists twice: the original and the copy's chapter.
        assertEquals(2, records.getJSONArray("fidm_chapter").stream().filter(c -> "C1".equals(((com.alibaba.fastjson.JSONObject) c).getString("number"))).count());
    }

    /**
     * New is refused at the root, opens the multi-value editor in group 3, and edit, disable and
     * enable act on data set 5001.
     */
    @Test
    void dataSetListOpensTheEditorOfTheChosenTypeAndReenablesADataSet() throws Exception {
        String data = data();
        // The first btn_new runs with no group clicked; the second runs after group node 3 is
        // clicked.
        String out = Launcher.run("form", "fidm_datasetlist", kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetListPlugin.class.getName(), data, "app:fidm",
                "param:dmmodelid=100", "item:btn_new", "nodeclick:treeview_group=3", "item:btn_new", "select:billlistap=fidm_dataset:5001", "item:btn_edit",
                "item:btn_disable", "select:billlistap=fidm_dataset:5001", "item:btn_enable");
        // Group 3 opens the fidm_dataset_multivalue_n editor with type 3.
        assertTrue(out.contains("showTipNotification: 根节点下不能新增。\n") && out.contains("showForm: fidm_dataset_multivalue_n {dmmodelid=100, type=3}\n"), out);
        // Editing passes the data set id with scope 1, type 1 and isCopy false.
        assertTrue(out.contains("showForm: fidm_dataset_single_edit {dmmodelid=100, dataset_id=5001, scope=1, type=1, dataset=null, isCopy=false}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 禁用成功。\n") && out.contains("showSuccessNotification: 启用成功。\n"), out);
        // After disable and then enable, data set 5001 is stored with status "1".
        assertEquals("1", J13Data.read(java.nio.file.Paths.get(data.substring(5))).getJSONArray("fidm_dataset").getJSONObject(0).getString("status"));
    }

    /**
     * A permission class referenced by an auth row is refused; an unreferenced one is deleted
     * after confirm.
     */
    @Test
    void permissionClassIsDeletedUnlessItIsAssigned() throws Exception {
        // Index 3, the data argument, is left null and filled per run below.
        String[] delete = {"form", "fidm_permclasslist", kd.fi.bcm.formplugin.disclosure.perm.FIDMPermissionClassList.class.getName(), null, "app:fidm",
                "param:dmmodelid=100", "select:billlistap=bcm_permissionclass:950", "item:btn_delete", "confirm:forceDelete=Yes"};
        java.nio.file.Path assigned = J13Data.copy("j19", "disclosure-cube.json");
        com.alibaba.fastjson.JSONObject records = J13Data.read(assigned);
        // An auth row assigning class 950 to model 100 blocks the delete.
        records.put("bcm_auth_info", com.alibaba.fastjson.JSON.parseArray("[{\"id\":960,\"fidmmodel\":100,\"authclass\":950}]"));
        java.nio.file.Files.write(assigned, records.toJSONString().getBytes("UTF-8"));
        delete[3] = "data:" + assigned;
        // The refusal must end the trail, so neither the confirm nor the delete runs.
        assertTrue(Launcher.run(delete).endsWith("showTipNotification: 权限类已被引用不能删除。\n"));
        String data = data();
        delete[3] = data;
        String out = Launcher.run(delete);
        // On fresh data the confirm is shown and answered, and the delete succeeds.
        assertTrue(out.contains("showConfirm: 您确认删除该权限类吗？ [forceDelete]\n") && out.contains("showSuccessNotification: 删除成功。\n"), out);
        // PCA is class 950's number, and it is no longer stored.
        assertTrue(!J19Data.stored(data).contains("\"number\":\"PCA\""));
    }

    /**
     * A search that finds members caches the text without a no-data tip; one that finds nothing
     * ends with the tip.
     */
    @Test
    void dimensionMemberSearchFindsTheTypedTextAndTellsWhenNothingMatches() throws Exception {
        // The user picks the disclosure model (the host would also raise propertyChanged for the plug-in's own setValue on opening; the stand-in does not).
        String out = Launcher.run("form", "fidm_dimension", kd.fi.bcm.formplugin.disclosure.dimension.DiscDimensionManagerPlugin.class.getName(),
                "data:" + J13Data.copy("j17", "model100.json"), "app:fidm", "param:dmmodelid=22", "field:dmmodel=fidm_model", "field:includesubordinates=boolean",
                "field:includeextsubordinates=boolean", "set:dmmodel=22", "nodeclick:treeviewap=301", "row:treeentryentity=0", "search:searchap=act",
                "search:searchap=zzz");
        // The search is cached with an empty searchFields list and the typed text.
        assertTrue(out.contains("pageCache.put: search = {\"searchFields\":[],\"text\":\"act\"}\n"), out);
        // The part of the trail before the second search.
        String act = out.substring(0, out.indexOf("\"text\":\"zzz\""));
        assertTrue(act.contains("pageCache.put: dimensionChange = false\n") && !act.contains("暂无相关数据"), out);
        // The zzz search matches nothing, so the no-data tip ends the run.
        assertTrue(out.endsWith("showTipNotification: 暂无相关数据。\n"), out);
    }

    /**
     * With a single import template, export downloads the members straight to a workbook.
     */
    @Test
    void dimensionExportWithOneTemplateDownloadsTheMembers() throws Exception {
        java.nio.file.Path file = J13Data.copy("j17", "model100.json");
        com.alibaba.fastjson.JSONObject records = J13Data.read(file);
        // Removing the second template leaves one, so no template choice is needed.
        records.getJSONArray("bos_importtemplate").remove(1);
        // A currency member on model 100, so the Currency dimension has a record.
        records.put("bcm_currencymembertree", com.alibaba.fastjson.JSON.parseArray("[{\"id\":3201,\"number\":\"CNY\",\"name\":\"Yuan\",\"dseq\":1,"
                + "\"model\":{\"_entity\":\"bcm_model\",\"id\":100}}]"));
        // _fields declares the parent field of bcm_scenemembertree as a reference to the same
        // entity.
        records.put("_fields", com.alibaba.fastjson.JSON.parseObject("{\"bcm_scenemembertree\":{\"parent\":\"bcm_scenemembertree\"}}"));
        // The host's metadata service answers the template's export layout; here the data file's answer.
        records.put("_services", com.alibaba.fastjson.JSON.parseObject("{\"fidm/MetadataService/getExportWriter\":"
                + "\"{\\\"name\\\":\\\"Scenario\\\",\\\"fields\\\":[\\\"number\\\",\\\"name\\\"]}\"}"));
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String out = Launcher.run("form", "fidm_dimension", kd.fi.bcm.formplugin.disclosure.dimension.DiscDimensionManagerPlugin.class.getName(),
                "data:" + file, "app:fidm", "param:dmmodelid=22", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean",
                "nodeclick:treeviewap=301", "select:treeentryentity=1", "item:bar_export");
        String download = "client.addAction: download ";
        assertTrue(out.contains(download), out);
        // The URL runs from after the prefix to the end of that line.
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        StringBuilder members = new StringBuilder();
        // The exported file is read from the temp file cache by its URL.
        try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            // Member rows start at index 4, below the header rows; each gives number/name.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                members.append(sheet.getRow(r).getCell(0)).append('/').append(sheet.getRow(r).getCell(1)).append(' ');
            }
        }
        // Only the Actual member is exported, with the same number and name.
        assertEquals("Actual/Actual ", members.toString());
    }

    /**
     * Opening the value picker on a filter row limits it to the dimension's members that the data
     * set allows.
     */
    @Test
    void dataSetFilterOpensTheMemberPickerOnTheDataSetsMembers() throws Exception {
        // A small source model id: the plug-in reads it back from its page cache as the Long it put there.
        String out = Launcher.run("form", "fidm_dsfilter_entry", kd.fi.bcm.formplugin.disclosure.design.DatasetFilterEntryPlugin.class.getName(), data(),
                "app:fidm", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "param:datasetId=5001", "control:entryentity.dimension=ComboEdit",
                "field:entryentity.dimension=text", "rows:entryentity=1", "row:entryentity=0", "set:entryentity.link[0]=and",
                "set:entryentity.dimension[0]=3000000001001", "set:entryentity.condition[0]==", "click:value");
        // The list picker gets the out-of-range message and the allowed member numbers, and its
        // filter combines model 100, dimension 3000000001001 and those numbers.
        assertTrue(out.endsWith("showForm: bos_listf7 {allmembernumbersmsg=该成员“%s”不在数据集维度组合设置的成员范围内。, allmembernumbers=[\"Entity\",\"E01\"]} "
                + "[model = 100 and (dimension = 3000000001001) and (number in [Entity, E01])]\n"), out);
    }
}

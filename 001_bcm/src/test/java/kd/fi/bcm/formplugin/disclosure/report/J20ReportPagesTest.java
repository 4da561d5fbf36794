/*
 * Runs the disclosure report pages end to end through Launcher.run, which replays the listed
 * actions on a form plugin against a data file and returns every call the page made on its view as
 * text lines; the tests assert on that transcript and on J19Data.stored, which shows the data
 * after the run. Word documents are built with Apache POI, uploaded to the attachment store under
 * fixed paths such as j19/chap1.docx, and read back by text, so a test that needs chapter 501's
 * document writes it first with chapterDocument. Each test takes a fresh J19Data.copy unless it
 * reuses one copy across runs on purpose, as the generation and editor tests do to see what an
 * earlier run stored. The WPS tests also call WpsApiPlugin directly with the values taken from a
 * signed editor url.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.J19Data;
import kd.fi.bcm.formplugin.disclosure.wps.WpsApiPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsGetFileResult;

/** J20: report preview and generation (real Word documents), viewers, designers and editors of the WPS/WebOffice kinds, uploads, flow confirmation. */
class J20ReportPagesTest {
    /**
     * One attachment service is shared by every test: documents written by one helper call are
     * what the pages and text later read.
     */
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();
    /** The custom control the document pages send their client data to; what it is sent prints after SENT. */
    private static final String VUE = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";
    private static final String SENT = "client.invokeControlMethod: customcontrolap.setData[";

    /** The Word document of chapter 501 (its url and preview url in the data file), as the designer and the last generation left it. */
    private static void chapterDocument(String text) throws Exception {
        // Overwrites the chapter's document, so each test that relies on it sets the text it
        // expects instead of depending on test order.
        document("j19/chap1.docx", text);
    }

    private static void document(String path, String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A document with a single paragraph holding the given text.
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            // Stored under the same name and path, so the stored url equals the path argument.
            FILES.upload(new FileItem(path, path, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static String text(String url) throws Exception {
        try (InputStream in = FILES.getInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            // Empty paragraphs are dropped and the rest joined with "|", so a one-paragraph
            // document reads back as exactly its text.
            return doc.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty()).collect(Collectors.joining("|"));
        }
    }

    @Test
    void templatePreviewBuildsTheDocumentForTheChosenEntity() throws Exception {
        chapterDocument("Notes of the year");
        String data = J19Data.copy();
        // Entity, year and period are set by member id before the preview button is pressed; the
        // template and model come in as page parameters.
        String out = Launcher.run("form", "fidm_report_preview", ReportPreviewEditPlugin.class.getName(), data, "app:fidm",
                "param:modelId=100", "param:templateId=11", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "click:btnpreview");
        // The transcript shows the entity dimension id, not the member id 2001 that was set.
        assertTrue(out.contains("\"entity\":3000000001001"), out);
        // 20 is the length of "returnDataToParent: "; what follows is the serialized url of the
        // built document.
        String url = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        assertEquals("Notes of the year", text(url));
        String stored = J19Data.stored(data);
        // A preview keeps a report record of its own named preview-template and flagged ispreview.
        assertTrue(stored.contains("\"name\":\"preview-template\"") && stored.contains("\"ispreview\":true"), stored);
        String empty = Launcher.run("form", "fidm_report_preview", ReportPreviewEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:modelId=100", "param:templateId=11", "click:btnpreview");
        // The run must end with the empty-field tip for one of the three fields; the pattern
        // accepts any of them.
        assertTrue(empty.matches("(?s).*showTipNotification: (Entity|Year|Period)不能为空。\n"), empty);
    }

    private static String generate(String data, String name, String... more) {
        // Fifteen fixed arguments: the generate type with entity, year and period set, the given
        // report name and editing turned off.
        String[] args = {"form", "fidm_report_generate", ReportGenerateEditPlugin.class.getName(), data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"",
                "set:entity=bcm_entitymembertree:2001", "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001",
                "set:reportname=" + name, "set:isedit=false"};
        // Two slots beyond args and more: e.g. with one extra argument the array holds 17 entries,
        // the extra at index 15 and the click at index 16, so the button is pressed after every
        // field is set.
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length + 1);
        System.arraycopy(more, 0, all, args.length, more.length);
        all[all.length - 1] = "click:btn_generate";
        return Launcher.run(all);
    }

    @Test
    void reportIsGeneratedWithCopiesOfTheTemplateChaptersAndItsDocumentOnce() throws Exception {
        chapterDocument("Notes of the year");
        String data = J19Data.copy();
        String out = generate(data, "North2026");
        // The page returns the chosen member ids to its parent and must not have logged an
        // exception.
        assertTrue(out.contains("returnDataToParent: {f7Info={\"year\":3001,\"period\":4001,\"entity\":2001}}\n") && !out.contains("exception"), out);
        String stored = J19Data.stored(data);
        // The rest of the stored data from the new report's name on, so the assertions below look
        // at that report and not at others in the file.
        String report = stored.substring(stored.indexOf("\"name\":\"North2026\""));
        assertTrue(report.contains("\"bcmentity\":2001") && report.contains("\"url\":\"/tenant/1/fidm/fidm_reportdesign/"), report);
        // 10 is the length of "docurl":" so the substring starts at the url's first character and
        // is cut at the closing quote.
        String docurl = report.substring(report.indexOf("\"docurl\":\"") + 10);
        docurl = docurl.substring(0, docurl.indexOf('"'));
        assertEquals("Notes of the year", text(docurl));
        // The second run on the same data finds the name taken and refuses it.
        assertTrue(generate(data, "North2026").endsWith("showTipNotification: 报告名称已存在。\n"));
    }

    @Test
    void theTemplatesNameRuleNamesGeneratedReportsWithARunningNumber() throws Exception {
        chapterDocument("Notes of the year");
        String data = J19Data.copy();
        // With the name rule on, the typed name is replaced by the rule.
        generate(data, "typed", "set:usenamerule=true");
        generate(data, "typed", "set:usenamerule=true");
        String stored = J19Data.stored(data);
        // Two runs give running numbers 1 and 2, and the typed name is stored nowhere.
        assertTrue(stored.contains("\"name\":\"North-Tmpl1-1\"") && stored.contains("\"name\":\"North-Tmpl1-2\"") && !stored.contains("typed"), stored);
    }

    @Test
    void batchGenerationNamesByRuleAndPicksEntitiesOfTheEntityDimension() throws Exception {
        String out = Launcher.run("form", "fidm_report_generate", ReportGenerateEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:modelId=100", "param:templateId=11", "param:type=\"batchgenerate\"", "control:entity=plugin", "click:entity");
        // In batch mode the name field shows the rule's label, is locked, and the rule switch is
        // hidden.
        assertTrue(out.startsWith("setValue: reportname = 名称生成规则\nsetEnable: [reportname] = false\nsetVisible: [usenamerule] = false\n"), out);
        // The picker offers members of the entity dimension of model 100, not of one entity.
        assertTrue(out.endsWith("showForm: fidm_multimember {dimensionid=3000000001001, modeltype=1, KEY_MODEL_ID=100}\n"), out);
    }

    @Test
    void reportViewerDownloadsTheDocumentRebuiltFromItsChaptersAndSubmitsTheReport() throws Exception {
        chapterDocument("Notes of the year");
        String data = J19Data.copy();
        String view = kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeReportViewPlugin.class.getName();
        String out = Launcher.run("form", "fidm_webofficereport_view", view, data, "app:fidm", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "item:btn_downloadword", "item:btn_submit", "closed:updateReportStatuscallBackId_A={\"remark\":\"ok\"}");
        String download = "client.addAction: download http://localhost:8080/ierp/attachment/download.do?path=";
        assertTrue(out.contains("pageCache.put: reportname = Report1\n") && out.contains(download), out);
        // The download url carries the document path up to the end of its line.
        String path = out.substring(out.indexOf(download) + download.length());
        assertEquals("Notes of the year", text(path.substring(0, path.indexOf('\n'))));
        // Submitting asks for confirmation with the report name first; the flow operation succeeds
        // only after the dialog's answer.
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行提交，是否继续？}\n")
                && out.endsWith("showSuccessNotification: 流程操作成功。\n"), out);
        // The answered submission moves report 33 to status 2.
        assertTrue(J19Data.stored(data).contains("\"id\":33,\"number\":\"R1\",\"name\":\"Report1\",\"status\":\"2\""), J19Data.stored(data));
    }

    @Test
    void designersOpenOnTheFirstChapterAndLockIt() throws Exception {
        String pkg = "kd.fi.bcm.formplugin.disclosure.";
        // Both designer kinds must behave the same way.
        for (String[] design : new String[][] {{"fidm_wpsplugin_design", "wpsplugin.WpsPluginDesignPlugin"},
                {"fidm_webofficedesign", "weboffice.WebOfficeDesignPlugin"}}) {
            String out = Launcher.run("form", design[0], pkg + design[1], J19Data.copy(), "app:fidm", VUE, "tab:tabap6=chapter_all",
                    "param:templateID=11", "param:KEY_MODEL_ID=100");
            // The first chapter, 501, is cached as the one shown and is the only chapter locked,
            // as the last call of the run.
            assertTrue(out.contains("pageCache.put: KEY_CHAPTER_VUE = 501\n") && out.endsWith("pageCache.put: curlockedchapter = [\"501\"]\n"), out);
        }
    }

    @Test
    void uploadPageKeepsTheReportsAttachmentsAndRefusesRemovalOnceArchived() throws Exception {
        String data = J19Data.copy();
        // The file is written under target/j19 and handed to the attachment panel by path.
        Path note = Files.write(Paths.get("target", "j19", "note.txt"), "hello".getBytes("UTF-8"));
        String upload = ReportUploadPlugin.class.getName();
        Launcher.run("form", "fidm_report_upload", upload, data, "app:fidm", "param:pkId=\"33\"", "upload:attachmentpanelap=" + note);
        String stored = J19Data.stored(data);
        // The attachment is stored against report 33 with a number built from "rc-upload-" and the
        // file name.
        assertTrue(stored.contains("\"fBillType\":\"fidm_report_upload\",\"fnumber\":\"rc-upload-note.txt\",\"fInterID\":33,")
                && stored.contains("\"fAttachmentName\":\"note.txt\""), stored);
        Launcher.run("form", "fidm_report_upload", upload, data, "app:fidm", "param:pkId=\"33\"", "remove:attachmentpanelap={\"uid\":\"rc-upload-note.txt\"}");
        // Removing it by its uid leaves the report's attachment list empty.
        assertTrue(!J19Data.stored(data).contains("bos_attachment\":[{"), J19Data.stored(data));

        String archived = J19Data.copy();
        // The data argument holds the data file's path after a five-character prefix; the file is
        // edited on disk before the run.
        Path file = Paths.get(archived.substring(5));
        String text = new String(Files.readAllBytes(file), "UTF-8");
        // Sets isarchived from 5 to 4 so the report counts as archived.
        Files.write(file, text.replace("\"isarchived\": \"5\"", "\"isarchived\": \"4\"").getBytes("UTF-8"));
        String out = Launcher.run("form", "fidm_report_upload", upload, archived, "app:fidm", "param:pkId=\"33\"", "remove:attachmentpanelap={\"uid\":\"x\"}");
        // The transcript must be exactly this: the panel is disabled, the flags are cached and the
        // removal is refused with an error.
        assertEquals("setEnable: [attachmentpanelap] = false\npageCache.put: isArchive = 4\npageCache.put: attatchment_flag = true\n"
                + "showErrorNotification: 当前报告已归档，不允许删除附件。\n", out);
    }

    @Test
    void wpsPreviewsOpenTheDocumentOnAUrlSignedWithTheWpsSettings() throws Exception {
        String wps = "kd.fi.bcm.formplugin.disclosure.wps.";
        String out = Launcher.run("form", "fidm_wps_preview", wps + "WpsPreviewPlugin", J19Data.copy(), "app:fidm", VUE,
                "param:url=\"/fidm/x.docx\"", "param:KEY_MODEL_ID=100");
        // The url starts with the configured domain and the "w/" path createDocTempUrl builds, is
        // signed for app-1 and opens read only.
        assertTrue(out.startsWith(SENT + "{\"pageConfig\":{\"wpsUrl\":\"https://wps.example/office/w/") && out.contains("_w_appid=app-1&")
                && out.contains("_w_permission=read&_w_signature=") && out.contains("\"dataType\":\"DATA_PREVIEW\""), out);
        String none = Launcher.run("form", "fidm_wps_preview", wps + "WpsPreviewPlugin", J19Data.copy(), "app:fidm", VUE, "param:KEY_MODEL_ID=100");
        // Without a url parameter the client gets the initialisation error instead of page data.
        assertTrue(none.startsWith(SENT + "{\"data\":{\"error\":{\"msg\":\"初始化失败: kd.bos.exception.KDBizException: 链接不存在"), none);
        chapterDocument("Notes of the year");
        String report = Launcher.run("form", "fidm_wpsreportcat_view", wps + "WpsReportCatViewPlugin", J19Data.copy(), "app:fidm", VUE,
                "param:report_id=33", "param:KEY_MODEL_ID=100");
        // The report catalogue view opens report 33's document in the same read-only preview mode.
        assertTrue(report.contains("pageCache.put: reportname = Report1\n") && report.contains(SENT + "{\"pageConfig\":{\"wpsUrl\":\"https://wps.example/")
                && report.contains("\"dataType\":\"DATA_PREVIEW\""), report);
    }

    @Test
    void wpsPreviewOpensItsDocumentReadOnlyWhenTheEditorAsksForTheFile() throws Exception {
        String out = Launcher.run("form", "fidm_wps_preview", "kd.fi.bcm.formplugin.disclosure.wps.WpsPreviewPlugin", J19Data.copy(), "app:fidm",
                VUE, "param:url=\"/fidm/x.docx\"", "param:KEY_MODEL_ID=100");
        // Captures the file id, permission and signature from the editor url, in the order
        // createDocTempUrl writes them.
        Matcher url = Pattern.compile("_w_fileid=([^&]+)&_w_permission=(\\w+)&_w_signature=([^\"]+)").matcher(out);
        // Fails here if the preview did not produce a signed url.
        assertTrue(url.find(), out);
        // the editor hands the url's _w_ parameters back on its file info callback
        WpsGetFileResult info = new WpsApiPlugin()
                .getFileInfo(url.group(1), URLDecoder.decode(url.group(3), "utf-8"), url.group(2)).getData();
        // The read permission in the url comes back as a read-only user.
        assertEquals("read", info.getUser().getPermission());
    }

    @Test
    void wpsPluginPagesHandTheClientItsDocument() throws Exception {
        String plugin = "kd.fi.bcm.formplugin.disclosure.wpsplugin.";
        // The middle page runs without a data file; it only passes its url on to the client.
        String middle = Launcher.run("form", "fidm_wpsplugin_middle", plugin + "WpsPluginMiddlePlugin", "app:fidm", VUE, "param:url=\"/fidm/x\"");
        // The client gets the server's own prefix url and the url parameter unchanged.
        assertTrue(middle.startsWith(SENT + "{\"data\":{\"documentFormType\":\"0\",\"prefixUrl\":\"http://localhost:8080/ierp\"")
                && middle.contains("\"url\":\"/fidm/x\"},") && middle.contains("\"dataType\":\"DATA_MIDDLE\""), middle);
        chapterDocument("Notes of the year");
        String report = Launcher.run("form", "fidm_wpsplugin_reportcatview", plugin + "WpsPluginReportCatViewPlugin", J19Data.copy(), "app:fidm", VUE,
                "param:report_id=33", "param:KEY_MODEL_ID=100");
        // The report is handed to the client as a document named after the report, Report1.docx.
        assertTrue(report.contains(SENT + "{\"pageConfig\":{\"formId\":\"fidm_wpsplugindesign\"") && report.contains("\"wpsUrlFileName\":\"Report1.docx\""),
                report);
    }

    @Test
    void webOfficePagesOpenTheirDocument() throws Exception {
        String out = Launcher.run("form", "fidm_weboffice_preview", kd.fi.bcm.formplugin.disclosure.weboffice.WebOfiicePreviewPlugin.class.getName(),
                "app:fidm", "param:url=\"/fidm/x.docx\"");
        // The preview's whole output is one call opening the attachment download url in the
        // WebOffice control.
        assertEquals("client.invokeControlMethod: webofficeap.open[http://localhost:8080/ierp/attachment/download.do?path=/fidm/x.docx]\n", out);
        String design = Launcher.run("form", "fidm_webofficedesign", kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeDesignPlugin.class.getName(),
                J19Data.copy(), "app:fidm", VUE, "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100");
        // The designer's initial data marks the WebOffice kind with commit status A.
        assertTrue(design.contains("\"pageConfig\":{\"commitStatus\":\"A\",\"type\":\"weboffice\"") && design.contains("\"dataType\":\"DATA_INIT\""), design);
    }

    @Test
    void wpsPluginEditorsKeepTheDocumentTheClientSaved() throws Exception {
        // The document the client reports as saved must exist in the attachment store before the
        // save event arrives.
        document("j19/edited.docx", "Edited notes");
        String plugin = "kd.fi.bcm.formplugin.disclosure.wpsplugin.";
        String data = J19Data.copy();
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", plugin + "WpsPluginReportEditPlugin", data, "app:fidm", VUE,
                "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100",
                "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{\"docId\":\"D1\",\"saveUploadUrl\":\"j19/edited.docx\"}}");
        assertTrue(out.contains("pageCache.put: curlockedchapter = [\"501\"]\n") && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        String url = "/tenant/1/fidm/fidm_webofficedesign/D1/attachments/Chap1.docx";
        // The report editor stores the copy as the chapter's preview url, under a path built from
        // the docid D1.
        assertTrue(J19Data.stored(data).contains("\"previewurl\":\"" + url + "\""), J19Data.stored(data));
        // Reading the stored copy proves its content was copied and not only its path recorded.
        assertEquals("Edited notes", text(url));

        String design = Launcher.run("form", "fidm_wpsplugin_design", plugin + "WpsPluginDesignPlugin", data, "app:fidm", VUE, "tab:tabap6=chapter_all",
                "param:templateID=11", "param:KEY_MODEL_ID=100", "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{\"docId\":\"D2\","
                        + "\"saveUploadUrl\":\"j19/edited.docx\"},\"bookmarkList\":[],\"itemList\":[]}");
        assertTrue(design.endsWith("showSuccessNotification: 保存成功。\n"), design);
        String designed = "/tenant/1/fidm/fidm_reportdesign/D2/attachments/Chap1.docx";
        // The designer writes the chapter's url, not its preview url.
        assertTrue(J19Data.stored(data).contains("\"url\":\"" + designed + "\""), J19Data.stored(data));
        assertEquals("Edited notes", text(designed));
    }

    @Test
    void onlineWpsReportEditorKeepsTheLatestVersionTheWpsServerStored() throws Exception {
        document("j19/edited.docx", "Edited notes");
        String data = J19Data.copy();
        String[] open = {"form", "fidm_wpsreport_edit", "kd.fi.bcm.formplugin.disclosure.wps.WpsReportEditPlugin", data, "app:fidm", VUE,
                "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", null};
        // The save event names only the docid; the document comes from what is stored for that
        // docid.
        open[open.length - 1] = "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{\"docId\":\"W1\"}}";
        assertTrue(Launcher.run(open).endsWith("showSuccessNotification: 保存成功。\n"));
        assertEquals("Edited notes", text("/tenant/1/fidm/fidm_webofficedesign/W1/attachments/Chap1.docx"));
        open[open.length - 1] = "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{\"docId\":\"W9\"}}";
        String unknown = Launcher.run(open);
        // An unknown docid ends the run with a business exception naming it.
        assertTrue(unknown.endsWith("exception: kd.bos.exception.KDBizException: docId=W9not exists\n"), unknown);
    }

    @Test
    void webOfficeDesignerAndReportEditorKeepTheDocumentTheirEditorUploadsOnSave() throws Exception {
        String data = J19Data.copy();
        // The file is named as the chapter without an extension; the stored copy is named
        // Chap1.docx.
        Path saved = Paths.get("target", "j19", "Chap1");
        try (XWPFDocument doc = new XWPFDocument(); java.io.OutputStream out = Files.newOutputStream(saved)) {
            doc.createParagraph().createRun().setText("Designed notes");
            doc.write(out);
        }
        String out = Launcher.run("form", "fidm_webofficedesign", kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeDesignPlugin.class.getName(), data,
                "app:fidm", VUE, "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{},\"itemList\":[]}", "upload:webofficeap=" + saved);
        // After the save the page clears the cached save data and file type.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\npageCache.remove: KEY_SAVEDATA\npageCache.remove: KEY_SAVEFILETYPE\n"), out);
        // With no docid in the save event, the path is built from chapter id 501.
        String url = "/tenant/1/fidm/fidm_webofficedesign/501/attachments/Chap1.docx";
        assertTrue(J19Data.stored(data).contains("\"url\":\"" + url + "\""), J19Data.stored(data));
        assertEquals("Designed notes", text(url));

        String report = Launcher.run("form", "fidm_webofficereport_edit", kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeReportEditPlugin.class.getName(),
                data, "app:fidm", VUE, "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100",
                "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{},\"itemList\":[]}", "upload:webofficeap=" + saved);
        assertTrue(report.contains("showSuccessNotification: 保存成功。\n"), report);
        // The report editor files its copy under its own form and stores it as the preview url.
        String preview = "/tenant/1/fidm/fidm_webofficereport_edit/501/attachments/Chap1.docx";
        assertTrue(J19Data.stored(data).contains("\"previewurl\":\"" + preview + "\""), J19Data.stored(data));
        assertEquals("Designed notes", text(preview));
    }

    @Test
    void wpsPluginDesignerOpensThePreviewTheDialogReturned() throws Exception {
        chapterDocument("Notes of the year");
        String out = Launcher.run("form", "fidm_wpsplugin_design", "kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginDesignPlugin", J19Data.copy(),
                "app:fidm", VUE, "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "closed:fidm_report_preview=\"" + ObjectSerialUtil.toByteSerialized("j19/chap1.docx") + "\"");
        // Only the last message sent to the client is checked, the one that follows the dialog's
        // answer.
        String sent = out.substring(out.lastIndexOf(SENT));
        // The designer opens the returned document through a temporary file url.
        assertTrue(sent.contains("\"dataType\":\"DATA_OPENDOC\"") && sent.contains("tempfile"), out);
    }

    @Test
    void flowConfirmationReturnsTheRemarkToTheReportList() throws Exception {
        String out = Launcher.run("form", "fidm_flowcommitpage", ReportFlowConfirmPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:info=\"Submit Report1?\"", "set:textareafield=ready", "click:btnok");
        // OK only returns the remark to the parent page, with nothing else in the transcript.
        assertEquals("returnDataToParent: {remark=ready}\n", out);
    }
}

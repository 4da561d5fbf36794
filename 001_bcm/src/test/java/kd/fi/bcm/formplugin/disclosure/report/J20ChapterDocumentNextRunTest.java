/*
 * Simulates two runs that share one data file. The WebOffice designer saves an uploaded Word file
 * for chapter 501 of template 11. A later preview of that template, run on the same data, must
 * build its document from what that save recorded.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.J19Data;

/** J20: a chapter's document the WebOffice designer uploaded in one run is the document a template preview of the next run is built from. */
class J20ChapterDocumentNextRunTest {
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();

    @Test
    void aChapterDocumentUploadedInOneRunBuildsThePreviewOfTheNext() throws Exception {
        String data = J19Data.copy();
        // The file gets the bare name Chap1, and the designer keeps it as Chap1.docx under its
        // folder for chapter 501.
        Path saved = Files.createDirectories(Paths.get("target", "j19")).resolve("Chap1");
        try (XWPFDocument doc = new XWPFDocument(); java.io.OutputStream out = Files.newOutputStream(saved)) {
            doc.createParagraph().createRun().setText("Designed notes");
            doc.write(out);
        }
        String design = Launcher.run("form", "fidm_webofficedesign", kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeDesignPlugin.class.getName(), data,
                "app:fidm", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11",
                "param:KEY_MODEL_ID=100", "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{},\"itemList\":[]}", "upload:webofficeap=" + saved);
        assertTrue(design.contains("showSuccessNotification: 保存成功。\n"), design);
        // the next run is a process of its own: what the file service held in memory is gone, the data file holds it
        FILES.delete("/tenant/1/fidm/fidm_webofficedesign/501/attachments/Chap1.docx");
        String out = Launcher.run("form", "fidm_report_preview", ReportPreviewEditPlugin.class.getName(), data, "app:fidm",
                "param:modelId=100", "param:templateId=11", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "click:btnpreview");
        // The preview returns its url serialized after the returnDataToParent prefix. That prefix,
        // with its colon and space, is 20 characters, so the rest is decoded back into a file url.
        String url = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        try (InputStream in = FILES.getInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            assertEquals("Designed notes", doc.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty()).collect(Collectors.joining("|")), out);
        }
    }
}

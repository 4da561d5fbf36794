/*
 * Calls the report helpers directly instead of going through the launcher. It saves chapters and
 * reports of model 2022 as records, uploads small Word files to the attachment file service and
 * runs batch generation. It then reads each report's docurl back and compares the merged text.
 * chapter must run before report, because a report's entry row points at a chapter object that
 * already exists.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J20: a batch of reports is generated chapter by chapter, and each report's Word document is merged from its own chapters only. */
class J20BatchReportDocTest {
    /**
     * Uploads and reads share this one service, so a url returned by upload is the one
     * getInputStream later resolves.
     */
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();

    /**
     * Writes a one-paragraph document in memory and uploads it under the given path. The returned
     * string is what the chapter keeps as its url.
     */
    private static String docx(String path, String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return FILES.upload(new FileItem(path, path, new java.io.ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static DynamicObject chapter(long id, String name, String url) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        c.set("id", id);
        c.set("number", "C" + id);
        c.set("name", name);
        c.set("url", url);
        c.set("model", 2022L);
        // The sequence is the id's last digit, so 20225 gives 5 and 20226 gives 6.
        c.set("sequence", (int) (id % 10));
        SaveServiceHelper.save(new DynamicObject[] {c});
        return c;
    }

    /**
     * Each report gets exactly one entry row, so its merged document can hold only that chapter's
     * text.
     */
    private static void report(long id, String name, DynamicObject chapter) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        r.set("id", id);
        r.set("name", name);
        r.set("model", 2022L);
        r.getDynamicObjectCollection("entryentity").addNew().set("chapter", chapter);
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    private static String text(long reportId) throws Exception {
        String url = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report").getString("docurl");
        try (InputStream in = FILES.getInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            // Empty paragraphs are dropped and the rest are joined with a bar, so a one-paragraph
            // document compares as its plain text.
            return doc.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty()).collect(Collectors.joining("|"));
        }
    }

    @Test
    void eachReportIsMergedFromItsOwnChapters() throws Exception {
        report(20221L, "North", chapter(20225L, "Notes north", docx("j17/north.docx", "Revenue of the north")));
        report(20222L, "South", chapter(20226L, "Notes south", docx("j17/south.docx", "Revenue of the south")));

        // Both reports go through one batch call, so any chapter leaking between reports of the
        // batch fails the assertions that follow.
        DmReportGenerateHelper.generateBatchReportByChapter(Arrays.asList(20221L, 20222L), 2022L);

        assertEquals("Revenue of the north", text(20221L));
        assertEquals("Revenue of the south", text(20222L));
    }

    @Test
    void aChapterWhoseModuleHasNoPropertiesKeepsItsDocumentWhenItsDataIsReplaced() throws Exception {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", 20228L);
        module.set("number", "MOD1");
        module.set("name", "Empty module");
        // The empty properties string is the case under test. The chapter itself has an empty url
        // and gets the module through an entry row, which a second save stores.
        module.set("properties", "");
        SaveServiceHelper.save(new DynamicObject[] {module});
        DynamicObject chapter = chapter(20229L, "Notes east", "");
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        SaveServiceHelper.save(new DynamicObject[] {chapter});
        String url;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("Revenue of the east");
            doc.write(out);
            // The document goes into the temp file cache with a timeout of 60, not into the
            // attachment service. Its url is what the file map passes in.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("east.docx", new java.io.ByteArrayInputStream(out.toByteArray()), 60);
        }
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("fileName", "Notes east");

        // The returned url must equal the one passed in, so the document is kept as given when the
        // module has no properties to fill.
        assertEquals(url, ReportGenerateUpdateService.replaceData(2022L, 20221L, 20229L, file, true));
    }

    @Test
    void theContentsPlaceholderBecomesAHeadingRunWithOneSetOfRunProperties() throws Exception {
        report(20223L, "West", chapter(20227L, "Contents", docx("j17/west.docx", "Table of Contents")));

        DmReportGenerateHelper.generateBatchReportByChapter(Arrays.asList(20223L), 2022L);

        String url = BusinessDataServiceHelper.loadSingle(20223L, "fidm_report").getString("docurl");
        try (InputStream in = FILES.getInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            String run = doc.getParagraphs().get(0).getRuns().get(0).getCTR().xmlText();
            // Splitting on the opening rPr tag with limit -1 gives two pieces exactly when the tag
            // occurs once. So the first run must hold the contents heading text with a single set
            // of run properties.
            assertTrue(run.contains("目  录") && run.split("<w:rPr>", -1).length == 2, run);
        }
    }
}

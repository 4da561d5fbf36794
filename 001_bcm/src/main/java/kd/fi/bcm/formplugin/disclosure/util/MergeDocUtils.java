/*
 * Joins Word documents fetched from the attachment file service into one .docx, inserts a
 * table-of-contents field at a placeholder, and uploads the result. mergePoiDoc merges the
 * documents in list order with a page break between them, then calls generateTOC, which rewrites
 * the first placeholder run and calls addTocFields. Finally the document is written to memory and
 * uploaded. PoiOoxmlUpdateUtil supplies the "on" value used as the field's dirty flag.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;

/**
 * 合并Word文档并设置目录
 */
public class MergeDocUtils {

    protected static WatchLogger logger =
            BcmLogFactory.getWatchLogInstance(MergeDocUtils.class);

    /**
     * 合并word文档并设置目录，上传后返回文件地址
     */
    public static String mergePoiDoc(List<String> urls, List<String> names, String reportId, String reportName) throws Exception {
        // Returns the uploaded file's URL, or an empty string when urls is empty. Each URL is read
        // through the same file service used for the upload.
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in;
        NiceXWPFDocument newDoc = null;
        for (int i = 0; i < urls.size(); i++) {
            in = service.getInputStream(urls.get(i));
            // The first document becomes the base. Before each later one is merged, a page break
            // is appended to the combined document so that each part starts on a new page. merge
            // returns the combined document, hence the reassignment.
            if (i != 0) {
                // 新增一个分页符
                newDoc.createParagraph().createRun().addBreak(BreakType.PAGE);
                NiceXWPFDocument sub = new NiceXWPFDocument(in);
                newDoc = newDoc.merge(sub);
            } else {
                newDoc = new NiceXWPFDocument(in);
            }
        }
        if (newDoc == null) {
            return "";
        }
        //添加目录
        generateTOC(newDoc);

        // generateTOC logs its own failures, so the document is still written and uploaded even if
        // the table of contents could not be added.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newDoc.write(baos);
        ByteArrayInputStream in2 = new ByteArrayInputStream(baos.toByteArray());
        // The display name is reportName. The stored name is built from the app and form
        // identifiers, the report id and reportName with a .docx suffix.
        FileItem fileItem = new FileItem(reportName, getAttachmentFileName("fidm", "fidm_report_edit", reportId, reportName + ".docx"), in2);
        String reportUrl = service.upload(fileItem);
        return reportUrl;
    }

    /**
     * 附件文件名
     *
     * @param appId    应用标识
     * @param formid   表单标识
     * @param pkId     单据主键
     * @param filename 文件名称
     */
    private static String getAttachmentFileName(String appId, String formid, Object pkId, String filename) {
        // Tenant and account come from the current request context, so this must run on a thread
        // that has one.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formid, pkId, filename);
    }

    /**
     * 生成目录
     */
    private static void generateTOC(XWPFDocument document) {
        try {
            String findText = "Table of Contents";//目录 占位符
            String replaceText = ResManager.loadKDString("目  录", "MergeDocPlugin_1", "fi-bcm-formplugin", new Object[0]);//国际化默认


            boolean flag = false;
            // Only the first run whose first text segment contains the placeholder is changed;
            // after it, the flag breaks out of both loops.
            for (XWPFParagraph p : document.getParagraphs()) {
                for (XWPFRun r : p.getRuns()) {
                    int pos = 0;
                    String text = r.getText(pos);
                    if (text == null || !text.contains(findText)) {
                        continue;
                    }
                    text = text.replace(findText, replaceText);
                    p.setAlignment(ParagraphAlignment.CENTER);
                    r.setText(text, 0);
                    r.setBold(true);
                    r.setFontSize(24);
                    r.setItalic(false);
                    r.setUnderline(UnderlinePatterns.NONE);
                    // Existing run properties, highlight and shading are reused where present, so
                    // the title ends up with a white highlight and no shading fill whatever the
                    // placeholder's style was.
                    CTRPr rPr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
                    (rPr.sizeOfHighlightArray() > 0 ? rPr.getHighlightArray(0) : rPr.addNewHighlight()).setVal(STHighlightColor.WHITE);
                    CTShd ctShd = rPr.sizeOfShdArray() > 0 ? rPr.getShdArray(0) : rPr.addNewShd();
                    ctShd.setFill(null);

                    addTocFields(p, "TOC \\o \"1-3\" \\h \\z \\u");
                    flag = true;
                    break;
                }
                if (flag) {
                    break;
                }
            }
            // Fields are set to update on open only when a table of contents was actually
            // inserted.
            if (flag)
                document.enforceUpdateFields();
        } catch (Exception ex) {
            logger.error("generateTOC fail", ex);
        }
    }


    /**
     * 生成目录
     *
     * @param paragraph 段落
     * @param fieldName 域名称
     */
    private static void addTocFields(XWPFParagraph paragraph, String fieldName) {
        try {
            paragraph.getCTP().addNewR().addNewBr();//换行

            // The dirty flag makes Word recompute the field. Its value comes from
            // PoiOoxmlUpdateUtil, so it matches the poi-ooxml classes that are loaded.
            final CTSimpleField ctSimpleField = paragraph.getCTP().addNewFldSimple();
            ctSimpleField.setInstr(fieldName);
            ctSimpleField.setDirty(PoiOoxmlUpdateUtil.getOn());

            final CTR ctr = ctSimpleField.addNewR();
            final CTText ctText = ctr.addNewInstrText();
            String text2 = ResManager.loadKDString("请您单击本行文本，鼠标右键选择快捷菜单中的\"更新域\"，生成最新目录", "MergeDocPlugin_2", "fi-bcm-formplugin", new Object[0]);
            // The prompt text gets a light-gray highlight so it stands out until the field is
            // updated.
            ctText.setStringValue(text2);
            final CTRPr ctrPr = ctr.getRPr() == null ? ctr.addNewRPr() : ctr.getRPr();
            ctrPr.addNewHighlight().setVal(STHighlightColor.LIGHT_GRAY);

            // A line break, then a page break, close the field paragraph so that the content after
            // it starts on a new page.
            paragraph.getCTP().addNewR().addNewBr();
            // 新增一个分页符
            paragraph.createRun().addBreak(BreakType.PAGE);
        } catch (Exception ex) {
            logger.error("addTocFields fail", ex);
        }

    }
}

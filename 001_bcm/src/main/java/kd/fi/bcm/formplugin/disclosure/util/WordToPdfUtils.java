/*
 * Turns a Word document held in the attachment file service into a PDF stored in the same service,
 * and returns the PDF's new path. getPdfUrl reads the source fully into memory and uploads a copy
 * under a fresh ".doc" path from getDefaultPath. wordToPdf then has the file service's preview
 * convert that copy and hands back the resulting stream. getPdfUrl uploads that stream under a
 * fresh ".pdf" path. Any failure along the way is raised as a KDBizException carrying a localized
 * message.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

public class WordToPdfUtils {
    private final static Log log = LogFactory.getLog(WordToPdfUtils.class);

    public static String getPdfUrl(String docUrl, String fileName) {
        String docFileName = fileName + ".doc";
        log.info("wordToPdf docUrl : " + docUrl);
        // A null or empty source path is returned as is, with no conversion and no upload.
        if (StringUtils.isEmpty(docUrl)) {
            return docUrl;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();

        // The whole source is buffered in memory so the service stream can be read once and then
        // re-uploaded from the byte copy; the three resources close in reverse order.
        try (InputStream docStream = service.getInputStream(docUrl);
             ByteArrayOutputStream outputStream = readInputStream(docStream);
             ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());) {
            String middleUrl = uploadFile(inputStream, docFileName, getDefaultPath(docFileName));
            log.info("wordToPdf middleUrl : " + middleUrl);
            String pdfName = fileName + ".pdf";
            // The copy's name always ends in ".doc", so wordToPdf takes its preview-conversion
            // branch here.
            InputStream pdfInputStream = wordToPdf(middleUrl, docFileName);
            String path = uploadFile(pdfInputStream, pdfName, getDefaultPath(pdfName));
            log.info("wordToPdf path : " + path);
            return path;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件生成失败，请联系管理员。", "WordToPdfUtils_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * word转换为pdf
     */
    private static InputStream wordToPdf(String path, String filename) {
        log.info("path:" + path + ",filename:" + filename);
        InputStream in = null;
        if (!StringUtils.isEmpty(filename) && !StringUtils.isEmpty(path)) {
            // Takes the text after the last '.'; with no dot, lastIndexOf gives -1 and the whole
            // name becomes the suffix, e.g. "report.docx" gives "docx".
            String subfix = filename.substring(filename.lastIndexOf(46) + 1);
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream doc = service.getInputStream(path);
            // Files that are not .doc or .docx are returned unconverted as the stream just opened.
            if (!"doc".equalsIgnoreCase(subfix) && !"docx".equalsIgnoreCase(subfix)) {
                in = doc;
            } else {
                try {
                    // For Word files the opened stream is not needed, so it is closed at once; a
                    // close failure is only logged.
                    doc.close();
                } catch (IOException e) {
                    log.info(e.getMessage());
                }
                try {
                    Map<String, Object> preview = service.preview(filename, path, RequestContext.get().getUserAgent());
                    String status = (String) preview.get(PreviewParams.STATUS.getEnumName());
                    // Only a PDF_SUCCESS or NOT_NEED_CHANGE status supplies the RESULT stream;
                    // ERROR, XLSX_SUCCESS or any other status leaves in null, which leads to the
                    // exception below.
                    if (!PreviewParams.ERROR.getEnumName().equals(status) && !PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
                        if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
                            in = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
                        }
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("生成pdf文件失败，请检查预览服务是否可用。", "WordToPdfUtils_1", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
        // Also reached when filename or path is empty, because in is still null.
        if (in == null) {
            throw new KDBizException(ResManager.loadKDString("生成pdf文件失败，请检查预览服务是否可用。", "WordToPdfUtils_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            return in;
        }
    }

    /**
     * 读取inputStream
     */
    private static ByteArrayOutputStream readInputStream(InputStream inputStream) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Copies 1024-byte chunks until read signals end of stream with -1.
        while ((len = inputStream.read(buffer)) > -1) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.flush();
        return outputStream;
    }

    /**
     * 上传文件
     */
    private static String uploadFile(InputStream in, String fileName, String path) {
        FileItem fileItem = new FileItem(fileName, path, in);
        fileItem.setCreateNewFileWhenExists(false);
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Any file already at the target path is removed before upload; paths from getDefaultPath
        // carry a new global id, so normally nothing is there.
        if (StringUtils.isNotEmpty(path)) {
            service.delete(path);
        }
        return service.upload(fileItem);
    }

    /***
     * 获取文件默认上传路径
     *
     * @param name
     *            - 文件名称
     * @return - 文件上传路径
     */
    private static String getDefaultPath(String name) {
        try {
            // The name is URL-encoded as UTF-8, e.g. "a b.doc" becomes "a+b.doc"; if encoding
            // fails, the raw name is kept.
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            log.info(ex.getMessage());
        }
        // Each call draws a new global long id, so two calls with the same name give different
        // paths.
        return DisclosureFileHelper.getAttachmentFileName("fidm",
                "fidm_report_edit", GlobalIdUtil.genGlobalLongId(), name);
    }
}

/*
 * Moves disclosure .docx files between the attachment service and the temporary file cache. It
 * copies stored attachments into a new attachment path or a temporary URL, creates empty
 * documents, and can append the session token so a fetching server is authorised. File names are
 * made unique with global ids, and every IOException surfaces as a KDBizException carrying its
 * message.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Attachment and temporary file handling of disclosure documents (.docx).
 */
public class DisclosureFileHelper {

    private static final String SUFFIX = ".docx";
    /**
     * Timeout passed to the temporary file cache for every file saved there.
     */
    private static final int TEMP_TIMEOUT = 7200;

    public static String getAttachmentFileName(String appId, String formId, Object pkId, String fileName) {
        RequestContext ctx = RequestContext.get();
        // The tenant and account of the current request become part of the stored attachment path.
        return FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(), appId, formId, pkId, fileName);
    }

    /** The name with a unique part appended, plus the suffix (.docx when none is given). */
    public static String getRandFileName(String name, String suffix) {
        // A null or empty suffix falls back to .docx. For example, ("report", null) gives
        // "report_<id>.docx".
        return name + "_" + GlobalIdUtil.genGlobalLongId() + (suffix == null || suffix.isEmpty() ? SUFFIX : suffix);
    }

    public static String getUrlPrefix() {
        return UrlService.getDomainContextUrl();
    }

    /**
     * Copies the attachment at docUrl to the path given by appId, formId and pkId in filePathDataMap; returns the new url.
     */
    public static String saveAsNew(String docUrl, String docName, Map<String, Object> filePathDataMap) {
        String fileName = docName + SUFFIX;
        // try-with-resources closes the source stream even when the upload fails.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(docUrl)) {
            // The item's display name is URL-encoded, while the storage path is built from the raw
            // name.
            FileItem fileItem = new FileItem(encode(fileName), getAttachmentFileName((String) filePathDataMap.get("appId"),
                    (String) filePathDataMap.get("formId"), filePathDataMap.get("pkId"), fileName), in);
            // Keeps an existing file at the same path rather than overwriting it.
            fileItem.setCreateNewFileWhenExists(true);
            return FileServiceFactory.getAttachmentFileService().upload(fileItem);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Copies the attachment at docUrl into the temporary file cache. */
    public static String uploadTempFile(String docUrl, String fileName, boolean withToken) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(docUrl)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TEMP_TIMEOUT);
            return withToken ? addToken(url) : url;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Puts an empty document into the temporary file cache. */
    public static String uploadEmptyTempFile(String fileName, boolean withToken) {
        // A single empty paragraph gives a valid minimal document body before it is serialised
        // into memory.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph();
            doc.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), TEMP_TIMEOUT);
            return withToken ? addToken(url) : url;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Appends the session token so the document server can fetch the url. */
    public static String addToken(String url) {
        String token = RequestContext.get().getGlobalSessionId();
        // Without a URL or a session token, the URL is returned unchanged.
        if (url == null || token == null || token.isEmpty()) {
            return url;
        }
        // Picks the separator from whether a query string exists. For example, "a?x=1" becomes
        // "a?x=1&access_token=t", and "a" becomes "a?access_token=t".
        return url + (url.contains("?") ? "&" : "?") + "access_token=" + token;
    }

    private static String encode(String fileName) {
        try {
            return URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw name if the encoding is reported as unsupported.
            return fileName;
        }
    }
}

/*
 * Keeps the versions of documents edited in online WPS, and signs and checks the WPS editor's
 * callbacks. createDocTempUrl opens a document: it registers a fresh docid, stores the document's
 * first version through createDocDy and builds the editor url signed by sign. The editor's
 * callbacks then reach checkSignature, fileInfo, userInfo and fileSave, which look the document up
 * by its docid in the history rows; fileSave adds the next version. Document bytes move between
 * the temporary file cache (urls containing "tempfile", kept 24 hours) and the attachment store
 * through saveTemp, readBytes and upload. getSetting reads the FIDM02 setting again on every call.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.enums.ConfigsettingEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.dto.UserAcl;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsFile;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsGetFileResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsGetUserResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsSaveFileResult;
import kd.fi.bcm.formplugin.disclosure.wps.dto.WpsUser;

/**
 * Versions of documents edited in online WPS (fidm_wpsfile_history, one row per version of a docid) and the
 * callback signature, made with the FIDM02 setting {appid, appsecrect, domain}.
 */
public class WpsFileServiceHelper {

    private static final String HISTORY = "fidm_wpsfile_history";
    /**
     * Columns read for every version query; the model column is written by createDocDy but never
     * read back.
     */
    private static final String HISTORY_FIELDS = "id,docid,chapterid,version,downloadurl,creator,createtime";

    private static JSONObject getSetting() {
        // The setting is read under id 0, so one setting serves every model.
        String text = DMConfigServiceHelper.getTextByNumber(0L, ConfigsettingEnum.FIDM02.getNumber());
        JSONObject setting = text == null || text.isEmpty() ? null : JSON.parseObject(text);
        // A null or empty text, or a setting without appid or appsecrect, stops the caller with a
        // business exception; domain is optional and only createDocTempUrl reads it.
        if (setting == null || setting.getString("appid") == null || setting.getString("appsecrect") == null) {
            throw new KDBizException("online wps setting FIDM02 is missing");
        }
        return setting;
    }

    private static String sign(String fileId, JSONObject setting) {
        // The TreeMap sorts the parameters by key, so _w_appid always comes before _w_fileid
        // whatever order they are put in.
        Map<String, String> params = new TreeMap<>();
        params.put("_w_appid", setting.getString("appid"));
        params.put("_w_fileid", fileId);
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Pairs are joined with no separator between them, e.g. appid app-1 and file D1 give
            // "_w_appid=app-1_w_fileid=D1" before the secret key pair is appended.
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        String secret = setting.getString("appsecrect");
        content.append("_w_secretkey=").append(secret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The secret is used twice, once as the HMAC-SHA1 key and once inside the signed text;
            // the Base64 digest is the signature the editor url carries.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Refuses a callback whose signature was not made for this file with the configured secret. */
    public static void checkSignature(String fileId, String signature) {
        // The expected value is recomputed from the current setting, so a signature made before
        // appid or appsecrect changed is refused.
        String expected = sign(fileId, getSetting());
        // A null signature is refused before any comparison; otherwise the UTF-8 bytes must match
        // exactly.
        if (signature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            throw new KDBizException("wps signature is invalid");
        }
    }

    /**
     * Registers a temporary copy of the document as a new docid and returns {docId, url}: the signed editor url. Versions are
     * temporary files: the report editor's reset reads the newest through the temporary file cache, a save uploads it for good.
     */
    public static Map<String, String> createDocTempUrl(Long dmModelId, Long chapterId, String url, boolean isRead) {
        JSONObject setting = getSetting();
        // Every call makes a new docid, so each opening of the editor starts its own version
        // history at version 1.
        String docId = GlobalIdUtil.genStringId();
        // A missing url or one already in the temporary cache is stored as given; an attachment
        // url is first copied into the temporary cache as docId.docx.
        createDocDy(dmModelId, chapterId, docId, url == null || url.isEmpty() || url.contains("tempfile") ? url : saveTemp(readBytes(url), docId));
        String domain = setting.getString("domain") == null ? "" : setting.getString("domain");
        String signature;
        try {
            // URL-encoded because a Base64 signature may hold '+', '/' or '=', which would
            // otherwise change meaning in the query string.
            signature = URLEncoder.encode(sign(docId, setting), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("docId", docId);
        // _w_fileid repeats the docid, the value the callbacks pass back to checkSignature and
        // fileInfo; _w_permission is only "read" or "write".
        result.put("url", domain + (domain.endsWith("/") ? "" : "/") + "w/" + docId + "?_w_appid=" + setting.getString("appid")
                + "&_w_fileid=" + docId + "&_w_permission=" + (isRead ? "read" : "write") + "&_w_signature=" + signature);
        return result;
    }

    /** Adds the next version of a document. */
    public static DynamicObject createDocDy(Long dmModelId, Long chapterId, String docId, String url) {
        // Versions come back ordered by version ascending, so the last row holds the highest
        // number.
        DynamicObjectCollection versions = getVersions(docId);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        dy.set("model", dmModelId);
        dy.set("docid", docId);
        dy.set("chapterid", chapterId);
        // The first version of a docid is 1; later ones are the highest existing number plus one,
        // e.g. versions 1 and 2 give 3.
        dy.set("version", versions.isEmpty() ? 1 : versions.get(versions.size() - 1).getInt("version") + 1);
        dy.set("downloadurl", url);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("createtime", new java.util.Date());
        // The row is saved at once, so a getVersions call made straight afterwards already
        // includes it.
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    private static DynamicObjectCollection getVersions(String docId) {
        return QueryServiceHelper.query(HISTORY, HISTORY_FIELDS, new QFilter[]{new QFilter("docid", "=", docId)}, "version");
    }

    /** The user's permission is the one the editor url asked for (_w_permission, handed back on the callback). */
    public static WpsGetFileResult fileInfo(String fileId, String permission) {
        DynamicObjectCollection versions = getVersions(fileId);
        if (versions.isEmpty()) {
            // An unknown docid is answered with a failure result rather than an exception.
            return WpsGetFileResult.failEx("file not exists");
        }
        WpsGetFileResult result = (WpsGetFileResult) WpsResult.success(new WpsGetFileResult());
        // The newest row supplies the version, size, modifier and download url; the oldest row
        // supplies the creator and creation time.
        result.setFile(toWpsFile(fileId, versions.get(versions.size() - 1), versions.get(0)));
        result.setUser(toWpsUser(String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getUserName()));
        // Only the exact value "read" limits the user; null or anything else gives write.
        result.getUser().setPermission("read".equals(permission) ? "read" : "write");
        UserAcl acl = new UserAcl();
        // Copy, export, print and comment are granted whatever the permission is.
        acl.setCopy(1);
        acl.setExport(1);
        acl.setPrint(1);
        acl.setComment(1);
        result.setUserAcl(acl);
        return result;
    }

    private static WpsFile toWpsFile(String fileId, DynamicObject last, DynamicObject first) {
        WpsFile file = new WpsFile();
        file.setId(fileId);
        file.setName(fileId + ".docx");
        file.setVersion(last.getInt("version"));
        // The size is found by reading the whole newest version into memory; a missing url or
        // stream counts as 0 bytes.
        file.setSize(readBytes(last.getString("downloadurl")).length);
        file.setCreator(first.getString("creator"));
        file.setCreate_time(toSeconds(first.getDate("createtime")));
        file.setModifier(last.getString("creator"));
        file.setModify_time(toSeconds(last.getDate("createtime")));
        // The stored url is relative; UrlService turns it into the full attachment address the WPS
        // server downloads from.
        file.setDownload_url(UrlService.getAttachmentFullUrl(last.getString("downloadurl")));
        return file;
    }

    private static int toSeconds(java.util.Date date) {
        // Milliseconds are cut to whole seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000;
        // a missing date gives 0.
        return date == null ? 0 : (int) (date.getTime() / 1000);
    }

    private static WpsUser toWpsUser(String id, String name) {
        WpsUser user = new WpsUser();
        user.setId(id);
        user.setName(name);
        user.setPermission("write");
        return user;
    }

    public static WpsGetUserResult userInfo(List<String> ids) {
        WpsGetUserResult result = (WpsGetUserResult) WpsResult.success(new WpsGetUserResult());
        // An empty or null id list returns success with no users and no query.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        List<Long> userIds = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Long.valueOf throws NumberFormatException on an id that is not a number, so one bad
            // id fails the whole call.
            userIds.add(Long.valueOf(id));
        }
        // Ids without a bos_user row are left out, so the result can hold fewer users than were
        // asked for.
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds)})) {
            result.getUsers().add(toWpsUser(user.getString("id"), user.getString("name")));
        }
        return result;
    }

    /** Stores the uploaded bytes as the next version of the document. */
    public static WpsSaveFileResult fileSave(byte[] fileData, String fileId) {
        DynamicObjectCollection versions = getVersions(fileId);
        if (versions.isEmpty()) {
            return WpsSaveFileResult.failEx("file not exists");
        }
        // The uploaded bytes go to the temporary cache, so a saved version lives 24 hours until
        // something uploads it to the attachment store.
        String url = saveTemp(fileData, fileId);
        DynamicObject last = versions.get(versions.size() - 1);
        // The new version keeps the chapter of the previous one and is written with no model.
        createDocDy(null, last.getLong("chapterid"), fileId, url);
        WpsSaveFileResult result = (WpsSaveFileResult) WpsResult.success(new WpsSaveFileResult());
        // The re-query holds one more row than versions, so index versions.size() is the row just
        // added, e.g. with versions 1 and 2 before the save, index 2 is version 3.
        result.setFile(toWpsFile(fileId, getVersions(fileId).get(versions.size()), versions.get(0)));
        return result;
    }

    /** Copies a document (attachment or temporary file) to the attachment store of formId; returns its url. */
    public static String uploadFile(String tempUrl, String formId, String docId, String fileName) {
        // The whole document is read into memory before the upload starts.
        return upload(new ByteArrayInputStream(readBytes(tempUrl)), formId, docId, fileName);
    }

    private static String saveTemp(byte[] data, String docId) {
        // The file is named docId.docx and kept in the cache for 86,400 seconds (24 hours).
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(docId + ".docx", data, 24 * 60 * 60);
    }

    private static String upload(InputStream in, String formId, Object pkId, String fileName) {
        // The storage path is derived from the app "fidm", the form id, the record id and the file
        // name.
        String path = DisclosureFileHelper.getAttachmentFileName("fidm", formId, pkId, fileName);
        FileItem fileItem = new FileItem(fileName, path, in);
        fileItem.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(fileItem);
    }

    private static byte[] readBytes(String url) {
        if (url == null || url.isEmpty()) {
            return new byte[0];
        }
        // A url containing "tempfile" is read from the temporary cache, any other from the
        // attachment store; try-with-resources closes both streams and skips a null one.
        try (InputStream in = url.contains("tempfile") ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)
                : FileServiceFactory.getAttachmentFileService().getInputStream(url);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A url that no longer resolves, such as an expired temporary file, gives an empty
            // array rather than an error.
            if (in == null) {
                return new byte[0];
            }
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // I/O failures surface as business exceptions carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + pkId + "/attachments/" + fileName;
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** No file service behind the stand-in: no attachments are held and temp files keep their url. */
public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>();
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        return tempUrl;
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** No file service behind the stand-in: attachments are the stored bos_attachment rows; temp files keep their url. */
public class AttachmentServiceHelper {
    /** The attachments of a bill's panel: its bos_attachment rows (bill type, bill id, panel) as uid, name, url, type, size. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject a : new kd.bos.orm.impl.ORMImpl().load("bos_attachment", null, null, -1)) {
            if (String.valueOf(formId).equals(a.getString("fbilltype")) && String.valueOf(pkId).equals(a.getString("finterid"))
                    && (attachKey == null || attachKey.equals(a.getString("fattachmentpanel")))) {
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("uid", a.get("fnumber"));
                m.put("name", a.get("fattachmentname"));
                m.put("url", a.get("ffileid"));
                m.put("type", a.get("fextname"));
                m.put("size", a.get("fattachmentsize"));
                out.add(m);
            }
        }
        return out;
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        return tempUrl;
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Files uploaded into the panel (maps of url, name, type...): shown in the panel, then the listeners' afterUpload. */
    public void upload(List<Map<String, Object>> urls) {
        data.addAll(urls);
        UploadEvent evt = new UploadEvent(this, urls.toArray(), null);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(evt);
        }
    }

    /** A file removed from the panel: the listeners' remove (which may cancel), then afterRemove. */
    public void remove(Map<String, Object> url) {
        UploadEvent evt = new UploadEvent(this, new Object[] {url}, null);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.remove(evt);
        }
        if (!evt.isCancel()) {
            data.removeIf(d -> java.util.Objects.equals(d.get("uid"), url.get("uid")) || java.util.Objects.equals(d.get("url"), url.get("url")));
            for (UploadListener l : new ArrayList<>(listeners)) {
                l.afterRemove(evt);
            }
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        data.clear();
        data.addAll(attachments);
    }
}

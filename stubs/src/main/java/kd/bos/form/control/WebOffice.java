// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;

/**
 * Commands reach the client only from open, locateMark and deleteMarks here, through the view's
 * client proxy; the other document calls do nothing, and answers come in only when clientData is
 * called.
 */
public class WebOffice extends Control {
    private final List<Object> listeners = new ArrayList<>();
    private final List<WebOfficeMark> marks = new ArrayList<>();
    private String url;

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        listeners.add(listener);
    }

    /** The client's answer to a call on the document (e.g. onGetDocChangeCheckResult with {"changed": true}): the data listeners hear it. */
    public void clientData(String method, java.util.Map<String, Object> data) {
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (!(l instanceof WebOfficeDataListener)) {
                continue;
            }
            WebOfficeDataListener d = (WebOfficeDataListener) l;
            switch (method) {
                case "onGetDocChangeCheckResult":
                    d.onGetDocChangeCheckResult(new WebOfficeDocChangeEvent(this, Boolean.TRUE.equals(data.get("changed"))));
                    break;
                case "onGetAllBookmarks":
                    d.onGetAllBookmarks(new kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent(this));
                    break;
                case "onGetBookmarkCheckResult":
                    d.onGetBookmarkCheckResult(new kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent(this));
                    break;
                case "onGetTextByBookmark":
                    d.onGetTextByBookmark(new kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent(this));
                    break;
                case "onGetAllCheckBoxes":
                    d.onGetAllCheckBoxes(new kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent(this));
                    break;
                case "onIsFieldRevise":
                    d.onIsFieldRevise(new kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent(this));
                    break;
                case "onSendOpenStatus":
                    d.onSendOpenStatus(new kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent(this));
                    break;
                default:
                    throw new IllegalArgumentException("no WebOffice client answer " + method);
            }
        }
    }

    public void setMenubar(boolean show) {
    }

    public void setTitlebar(boolean show) {
    }

    public void setToolbars(boolean show) {
    }

    /** The client uploaded the saved document: the upload listeners' afterUpload, the control's key as callback key. */
    public void upload(List<java.util.Map<String, Object>> urls) {
        kd.bos.form.control.events.UploadEvent evt = new kd.bos.form.control.events.UploadEvent(this, urls.toArray(), key);
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof UploadListener) {
                ((UploadListener) l).afterUpload(evt);
            }
        }
    }

    public void open(String url) {
        this.url = url;
        tell("open", url);
    }

    /** The client's document is told through the view's client proxy, as the host's control does. */
    private void tell(String method, Object arg) {
        kd.bos.form.IClientViewProxy client = view == null ? null : view.getService(kd.bos.form.IClientViewProxy.class);
        if (client != null) {
            client.invokeControlMethod(key, method, arg);
        }
    }

    public void openNew(WebOfficeFileType type) {
        this.url = null;
    }

    /**
     * Nothing is saved here; the platform's control has the client save the document.
     */
    public void save(String fileName) {
    }

    public void setTrackingMode(String user, WebOfficeTrackingType type) {
    }

    public void locateMark(String mark) {
        tell("locateMark", mark);
    }

    /**
     * The client is asked nothing here, so no onGetDocChangeCheckResult follows unless clientData
     * is called with that method; the platform's control asks the client, which answers that way.
     */
    public void isDocChanged() {
    }

    public void limitDoc(String key) {
    }

    /**
     * The mark is only kept in the list; unlike deleteMarks, nothing tells the client, where the
     * platform's control puts the mark into the document.
     */
    public void addMarks(WebOfficeMark mark) {
        marks.add(mark);
    }

    public void deleteMarks(List<String> names) {
        marks.removeIf(m -> names.contains(m.getName()));
        tell("deleteMarks", names);
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener {
    default void onGetAllBookmarks(WebOfficeBookmarkEvent evt) {
    }

    default void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent evt) {
    }

    default void onGetDocChangeCheckResult(WebOfficeDocChangeEvent evt) {
    }

    default void onGetTextByBookmark(WebOfficeBookmarkValueEvent evt) {
    }

    default void onGetAllCheckBoxes(WebOfficeCheckboxEvent evt) {
    }

    default void onIsFieldRevise(WebOfficeIsFieldReviseEvent evt) {
    }

    default void onSendOpenStatus(WebOfficeOpenStatusEvent evt) {
    }
}

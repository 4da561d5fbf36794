/*
 * Supports drag-and-drop layout. allDrag enables dropping on every area and every element and
 * dragging on every element. translateMessage parses the drag command text.
 */
package kd.fi.bcm.business.page.model.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;

/**
 * desc: DragUtil
 *
 */
public class DragUtil {

    public static void allDrag(IFormView view, Page page) {
        page.getAreaList().forEach(a -> {
            view.getControl(a.getSign()).setDroppable(true);
            a.getElementListList().forEach(e -> {
                view.getControl(e.getSign()).setDroppable(true);
                view.getControl(e.getSign()).setDraggable(true);
            });
        });
    }

    /**
     * Trims one character from each end of the text, splits on commas, then trims each piece the
     * same way, e.g. ["t","s"] gives t and s.
     */
    public static String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

}

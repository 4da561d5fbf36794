/*
 * Reorders the page after a drag. translateMessage splits the command into a target sign and a
 * source sign. Dropping onto an area moves the source to that area's end, and dropping onto an
 * element inserts the source at the target's position.
 */
package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * desc: Page utility class
 *
 */
public class BulidPageUtil {


    /**
     * 重构页面结构
     */
    public static void rebuildPage(Page page, String command) {
        String[] msg = DragUtil.translateMessage(command);
        String target = msg[0];
        String source = msg[1];
        PageBasicInfo tar = page.seaechSign(target);
        // The cast requires the source sign to resolve to an Element.
        Element sou = (Element) page.seaechSign(source);
        if (tar instanceof Area) {
            ((Area) tar).getElementListList().remove(sou);
            sou.getArea().removeElememt(sou.getSign());
            ((Area) tar).addElement(sou);
        } else if (tar instanceof Element) {
            ((Element) tar).getArea().removeElememt(sou.getSign());
            sou.getArea().removeElememt(sou.getSign());
            // The index is read after the source is taken out, so positions account for the
            // removal. Example: area [A,B,C], drag C onto A; A's index is 0 and the result is
            // [C,A,B].
            int i = ((Element) tar).getArea().getElementListList().indexOf(tar);
            sou.setArea(((Element) tar).getArea());
            ((Element) tar).getArea().getElementListList().add(i, sou);
        }
    }

}

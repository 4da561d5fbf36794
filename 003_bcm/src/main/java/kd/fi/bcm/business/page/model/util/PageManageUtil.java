/*
 * Looks up an area by its user-defined sign, returning null for a null page or no match.
 */
package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

/**
 * desc: PageManageUtil
 *
 */
public class PageManageUtil {


    /**
     * {@linkplain Area} from user define sign ,O(n)
     */
    public static Area findAreaByUserDefindSign(Page page, String sign) {
        if (page == null) {
            return null;
        }
        for (Area e : page.getAreaList()) {
            // Linear scan returning the first match. sign must be non-null, since equals is called
            // on it.
            if (sign.equals(e.getUserDefindSign())) {
                return e;
            }
        }
        return null;
    }

}

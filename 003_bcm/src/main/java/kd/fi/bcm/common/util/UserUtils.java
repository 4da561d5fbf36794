/*
 * Reads the current request's user id and converts it with LongUtil.toLong.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {

    public static Long getUserId() {
        return LongUtil.toLong(RequestContext.get().getUserId());
    }
}

// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "" : String.valueOf(rc.getAccountId());
    }
}

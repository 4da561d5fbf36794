/*
 * Copies the app id from a form view's show parameter into the thread cache under
 * CURRENT_APP_ID_KEY, doing nothing when the view, its parameter or the id is null or blank.
 */
package kd.fi.bcm.common.util;

import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.fi.bcm.fel.common.StringUtils;

public class ThreadCacheUtil {

    public final static String CURRENT_APP_ID_KEY = "current_app_id";

    public static void putCurrentAppId(IFormView view) {
        if (Objects.isNull(view)) {
            return;
        }
        if (Objects.isNull(view.getFormShowParameter())) {
            return;
        }
        if (StringUtils.isBlank(view.getFormShowParameter().getAppId())) {
            return;
        }
        ThreadCache.put(CURRENT_APP_ID_KEY, view.getFormShowParameter().getAppId());
    }
}

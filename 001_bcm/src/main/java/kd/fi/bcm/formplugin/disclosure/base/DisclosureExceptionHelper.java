/*
 * Builds an error message from a title and the first cause of a throwable, with ThrowableHelper
 * trimming the trace to the requested depth.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Messages shown for unexpected errors of disclosure calculations.
 */
public class DisclosureExceptionHelper {

    /** The title followed by the first cause of the error, trimmed to the given trace depth. */
    public static String buildExceptionMsg(String title, Throwable e, int level) {
        return title + ": " + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, level);
    }
}

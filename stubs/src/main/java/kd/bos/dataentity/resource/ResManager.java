// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** The text as given, formatted with the arguments when there are any. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        // resId and project go unused; the host platform looks the text up by resource id.
        return loadResFormat(text, resId, project, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}

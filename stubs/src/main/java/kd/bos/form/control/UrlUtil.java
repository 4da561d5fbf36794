// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name)) {
                return p.substring(eq + 1);
            }
        }
        return null;
    }
}

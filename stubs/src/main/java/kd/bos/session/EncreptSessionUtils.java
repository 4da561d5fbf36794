// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.session;

import java.io.UnsupportedEncodingException;

public class EncreptSessionUtils {
    /**
     * Returns the url unchanged; nothing is encrypted here.
     */
    public static String encryptTokenLoinSession(String url) throws UnsupportedEncodingException { return url; }
}

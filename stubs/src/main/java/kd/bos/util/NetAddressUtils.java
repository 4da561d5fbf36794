// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}

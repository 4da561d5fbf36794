// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    /**
     * Settings live only in memory for this run.
     */
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "/" + key);
    }
}

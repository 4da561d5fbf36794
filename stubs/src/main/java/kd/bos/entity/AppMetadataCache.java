// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null) {
            return null;
        }
        return APPS.computeIfAbsent(appIdOrNumber, k -> {
            AppInfo info = new AppInfo();
            info.setId(k);
            info.setNumber(k);
            info.setName(new LocaleString(k));
            info.setHomeNum(k + "_home");
            return info;
        });
    }
}

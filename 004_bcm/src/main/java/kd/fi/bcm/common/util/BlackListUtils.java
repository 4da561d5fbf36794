/*
 * Finds the features that a platform app has blocked, caching one list per app number, and answers
 * whether a given feature is among them. The platform helper class is looked up by name once, when
 * the class loads. The cache loader first reads a global boolean switch through a reflective
 * static call. It returns an empty list when the switch is off, when the helper class is missing,
 * or when any step throws, and logs the error in the last case.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class BlackListUtils {
    /** logger */
    public static final Log LOG = LogFactory.getLog(BlackListUtils.class);

    private static final String CM_APP_NUM = "cm";

    /**
     * Stays null when the helper class is not on the classpath.
     */
    private static Class<?> productSettingClass = null;

    static {
        try {
            productSettingClass = Class.forName("kd.bos.servicehelper.productsetting.ProductSettingServiceHelper");
        } catch (ClassNotFoundException e) {
            LOG.error("BlackListServiceHelper init error!", e);
        }
    }

    /**
     * 用于获取某个app屏蔽的特性
     *
     * @return
     */
    public static List<String> getBlackFeatureByAppNum(String appNum)
    {
        // Keyed by "BlackFeature_" plus the app number, so each app has its own cache entry.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("BlackFeature_" + appNum, () -> {
            try {
                Boolean isEnable = (Boolean) InvokeUtils
                        .invokeStaticMethod(
                                "kd.fi.bcm.business.serviceHelper.ConfigServiceHelper",
                                "getGlobalBoolParam", "isPEnableBlackList");
                // A null switch value throws when unboxed; the catch below then returns an empty
                // list.
                if (!isEnable)
                    return new ArrayList<>();
                if (productSettingClass != null) {
                    Method getBlackFeatureByAppId = productSettingClass.getMethod(
                            "getBlackFeatureByAppId", String.class);
                    // The target is static, so it is invoked with a null receiver.
                    return (List<String>) getBlackFeatureByAppId
                            .invoke(null, appNum);
                } else {
                    return new ArrayList<>();
                }
            } catch (Exception e) {
                LOG.error("BlackListServiceHelper execute error!", e);
                return new ArrayList<>();
            }
        });
    }

    /**
     * 判断 paas是否屏蔽了某个功能
     *
     * @param featureNum
     * @return
     */
    public static boolean hasFeatureInCm(String featureNum) {
        // Always checks the fixed app number "cm".
        return getBlackFeatureByAppNum(CM_APP_NUM).contains(featureNum);
    }

    /**
     * 判断某个APP是否屏蔽了指定的功能
     * @param appNum
     * @param featureNum
     * @return
     */
    public static boolean hasFeature(String appNum, String featureNum){
        return getBlackFeatureByAppNum(appNum).contains(featureNum);
    }
}

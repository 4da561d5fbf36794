/*
 * Loads the loss-carry schemes of a model and caches them at two levels: a per-thread cache first,
 * then an application cache of base64-serialized strings. Reads go through get(packKey, loader),
 * which fills both levels on a miss. clearLossCarrySchemeCache drops both levels for one model.
 * Cache keys come from packKey, so reads and clears build the same string for the same model.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustEntryConfig {
    private static final String OP_GETLOSSCARRYSCHEMES = "getLossCarrySchemes";
    /**
     * Created on a thread's first call to get(); the class keeps no instance state, so the
     * instance only supplies the methods and all caching goes through the static helpers.
     */
    private static final ThreadLocal<AdjustEntryConfig> current = ThreadLocal.withInitial(AdjustEntryConfig::new);
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustEntryConfig.class);

    public static AdjustEntryConfig get() {
        return current.get();
    }

    public List<LossCarryScheme> getLossCarrySchemes(Long modelId) {
        // Only the model slot is filled here, so each model has its own key, and
        // clearLossCarrySchemeCache must build the key with the same arguments.
        String packKey = packKey(OP_GETLOSSCARRYSCHEMES, modelId, null, null, null);
        return get(packKey, () -> {
            // A null or zero model gives an empty list, which is non-null and so is cached like a
            // real result.
            if (modelId == null || modelId == 0) {
                return Collections.emptyList();
            }
            // Asks for every field of the entity, so LossCarryScheme receives fully loaded rows,
            // which come back ordered by dseq ascending.
            String selectFieldStr = String.join(",", EntityMetadataCache.getDataEntityType("bcm_annualaccount").getAllFields().keySet());
            DynamicObject[] lossCarrySchemeDy = BusinessDataServiceHelper.load("bcm_annualaccount", selectFieldStr,
                    new QFBuilder("model", "=", modelId).toArray(), "dseq asc");
            if (lossCarrySchemeDy == null || lossCarrySchemeDy.length == 0) {
                return Collections.emptyList();
            }
            SchemeContext sctx = new SchemeContext(modelId);
            sctx.removeIf(p -> p.isIssys() && !"Account".equals(p.getNumber()) &&
                            !"MultiGAAP".equals(p.getNumber()) &&
                            !"ChangeType".equals(p.getNumber()) ? true : false);
            return Arrays.stream(lossCarrySchemeDy).map(LossCarryScheme::new).collect(Collectors.toList());
        });
    }

    /**
     * Removes both cache levels for this model; without this call the cached list stays in use
     * after the scheme data changes.
     */
    public void clearLossCarrySchemeCache(Long modelId) {
        clearCache(packKey(OP_GETLOSSCARRYSCHEMES, modelId, null, null, null));
    }

    /**
     * Removes both levels, because removing only the application entry would leave the current
     * thread serving its own copy.
     */
    private static void clearCache(String packKey) {
        ThreadCache.remove(packKey);
        AppCacheServiceHelper.remove(packKey);
    }

    /**
     * Looks the value up in the thread cache, then in the app cache, and loads it on a miss.
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {
        // The loader runs only when neither level has the key, and a null result is never written
        // to the application cache.
        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            }
            try {
                return SerializationUtils.deSerializeFromBase64(cacheStr);
            } catch (Throwable t) {
                // A stored string that can't be deserialized is dropped from both levels and the
                // loader runs again, but the fresh result is not written back here.
                log.error("AdjustEntryConfig.deSerializeFromBase64 error:", t);
                clearCache(packKey);
                return loader.load();
            }
        });
    }

    /**
     * Joins the operation name and four id slots with underscores, in the order model, scene,
     * fiscal year, period.
     */
    public static String packKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        return new StringJoiner("_").add(sign).add(BCMStringUtil.getStringValue(modelId, ""))
                .add(BCMStringUtil.getStringValue(sceneId, "")).add(BCMStringUtil.getStringValue(fyId, ""))
                .add(BCMStringUtil.getStringValue(periodId, "")).toString();
    }
}

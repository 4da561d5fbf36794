/*
 * Clears cached data when a local cache clear message arrives. onMessage reads the clear type, the
 * cache type, the key list and optional model and dimension numbers. It then either invalidates a
 * whole cache type or removes entries for dimension members, common keys or template models.
 * getEntityNumber supplies the extra entity number used when all of a dimension's caches are
 * cleared, and for the Version dimension it caches that answer per model.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class ClearLocalCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The defaults are null keys, clear_equals and CommonCache, so a message with none of
        // these entries clears nothing.
        List<String> cacheKeys = (List<String>) message.getSendMessageValue("Local_cache_keys", null);
        String clearType = message.getSendMessageValue("clear_type", "clear_equals");
        CacheTypeEnum cacheType = message.getSendMessageValue("cache_type", CacheTypeEnum.CommonCache);
        // clear_all_cache drops the whole cache type and ignores keys, model and dimension.
        if (clearType.equals("clear_all_cache")) {
            GlobalCacheServiceHelper.invalidateAnyCache(cacheType);
        } else {
            if (CacheTypeEnum.DimMemberCache == cacheType) {
                String modelNuber = message.getSendMessageValue("model", "");
                String dimNuber = message.getSendMessageValue("dim", "");
                // Clearing by dimension needs both the model and the dimension number; without
                // them, only the listed keys are cleared.
                if (StringUtils.isNotEmpty(modelNuber) && StringUtils.isNotEmpty(dimNuber)) {
                    if (clearType.equals("clear_all_like")) {
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNuber, dimNuber);
                        //ebmodel could separate dim versionnumber -> bcm_versionmember or bcm_eb_versionmembertree
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNuber, getEntityNumber(modelNuber, dimNuber));
                    } else {
                        // Any clear type other than clear_all_like removes only the dimension's
                        // own entry.
                        GlobalCacheServiceHelper.invalidateAboutDim(modelNuber, dimNuber);
                    }
                }
                if (cacheKeys != null) {
                    for (String key : cacheKeys) {
                        // GlobalCacheServiceHelper fixedKey 清理。
                        GlobalCacheServiceHelper.invalidateAllAboutDimByFixedKey(key);
                    }
                }
            }
            // For DimMemberCache the keys were already handled above, so this loop acts only for
            // CommonCache and TemplateModelReadCache. For CommonCache, clear_all_like and exact
            // clearing use different helpers.
            if (cacheKeys != null) {
                for (String key : cacheKeys) {
                    if (CacheTypeEnum.CommonCache == cacheType) {
                        if (clearType.equals("clear_all_like")) {
                            GlobalCacheServiceHelper.invalidateAllCurrentCache(key);
                        } else {
                            GlobalCacheServiceHelper.invalidateCacheByKey(key);
                        }
                    } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
                        GlobalCacheServiceHelper.invalidateTemplateModel(key);
                    }
                }
            }
        }
    }

    /**
     * Maps a dimension number to its entity number through DimEntityNumEnum. For Version, the
     * answer is loaded once per model under the Version-entity key and then cached. Models whose
     * reporttype is in the EB family get bcm_eb_versionmembertree; other models, and a model that
     * is not found, keep the enum mapping.
     */
    private String getEntityNumber(String modelNumber, String dimensionNumber){
        String entityNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        if(dimensionNumber.equals("Version")){
             entityNumByNumber = GlobalCacheServiceHelper.getOrLoadAboutDim(
                            modelNumber, "Version-entity",
                            () -> {
                                String entityNumByNumbernew = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
                                DynamicObject doj = QueryServiceHelper.queryOne("bcm_model", "reporttype",
                                        new QFilter("number", "=", modelNumber).toArray());
                                if (doj != null && ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(doj.getString("reporttype"))) {
                                    entityNumByNumbernew = "bcm_eb_versionmembertree";
                                }
                                return entityNumByNumbernew;
                            }
                    );
        }
        return entityNumByNumber;
    }
}

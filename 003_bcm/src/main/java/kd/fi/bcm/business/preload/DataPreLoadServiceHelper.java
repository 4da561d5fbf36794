/*
 * Preloads the ICNone member of the internal company dimension for each model whose isPreLoadIC
 * config is set to 1, running each lookup on the thread pool. A preLoadMember: marker keyed by
 * model number in the shared common cache skips models whose marker is still present.
 */
package kd.fi.bcm.business.preload;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 全局数据预加载
 */
public class DataPreLoadServiceHelper {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataPreLoadServiceHelper.class);

    public static void preLoadMembersByConfig() {
        /* 只获取预加载配置为1的体系 */
        QFBuilder qf = new QFBuilder();
        qf.add("number", "=", "isPreLoadIC");
        qf.add("config", "=", "1");
        DynamicObjectCollection dc = ConfigServiceHelper.queryConfigByFilter("model.number", qf);
        dc.forEach(d -> {
            /* 缓存中没有预加载标记时才进行预加载 */
            if (StringUtils.isNotEmpty(d.getString("model.number")) && GlobalCacheServiceHelper.getCommonCache().getIfPresent("preLoadMember:" + d.getString("model.number")) == null) {
                ThreadPoolService.runInThread(() -> MemberReader.findMemberByNumber(d.getString("model.number"), PresetConstant.INTERNALCOMPANY_DIM, "ICNone"));
                // The marker is written as soon as the lookup is handed to the pool, so later
                // calls skip this model while the marker stays in the cache.
                GlobalCacheServiceHelper.getCommonCache().put("preLoadMember:" + d.getString("model.number"), "true");
                log.info("preLoadMember:" + d.getString("model.number"));
            }
        });
    }
}

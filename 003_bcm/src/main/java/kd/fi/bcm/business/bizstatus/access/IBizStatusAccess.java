/*
 * Contract for a business-status controller: data is prepared once, then each cell combination
 * goes through beforeCheckSingle and checkSingle, with match keys and special colours read
 * afterwards. The default cache helpers share one global biz-status cache and prefix keys with the
 * controller's status code.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * @Description: 元操作状态访问控制器，所有具体实现控制器必须实现这个接口
 *
 */
public interface IBizStatusAccess {

    //1 准备数据,供批量校验使用
    void perPareData();

    //2 获取单个组合需要的操作
    void beforeCheckSingle(Map<String, String> comb);

    //3 校验操作结果
    boolean checkSingle( Map<String, String> comb);

    //4 获取cache key集合
    List<String> getMatchKey();

    //5 获取颜色数据
    Map<String, String> getSpecialColor();

    /**
     * 业务控制器类型{@link BizStatusAccessFactory.StatusCodeEnum}
     */
    int getStatusCode();


    default void updateCache(String cacheKey, Object value) {
        GlobalCacheServiceHelper.getBizStatusCache()
                .put(packKey(cacheKey), value);
    }


    default void invalidateCache(String cacheKey) {
        GlobalCacheServiceHelper.getBizStatusCache()
                .invalidateByKey(packKey(cacheKey));
    }

    /**
     * 缓存值格式化
     */
    default String packKey(String cacheKey) {
        // Example: status code 3 with key abc gives 3|abc, so equal keys from different
        // controllers stay apart.
        return this.getStatusCode() + "|" + cacheKey;
    }


    default <T> T getFromCache(String cacheKey) {
        return (T) GlobalCacheServiceHelper.getBizStatusCache()
                .getIfPresent(packKey(cacheKey));
    }


    default <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Passes the key unchanged, without the status-code prefix that the other helpers add.
        return GlobalCacheServiceHelper.getBizStatusCache()
                .getOrLoad(key, loader);
    }

    /**
     * 添加需要合并颜色的其他业务控制器
     */
    default void addOtherAccess(List<IBizStatusAccess> acclist) {
    }

}

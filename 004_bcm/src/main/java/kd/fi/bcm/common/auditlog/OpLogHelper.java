/*
 * Decides whether an operation event should be logged and which category it belongs to, using two
 * cached configuration sources. accidCache maps the current account id to a table built from
 * bcm_oplog_management rows, keyed by sourceKey_subSourceKey and holding the enable flag and
 * operation category; entries expire one minute after loading. checkModelEnable combines that
 * category with per-model switches read from bcm_logsetting through a global cache, and only when
 * both allow logging does it ask ESConnectHelper whether the log store is reachable. The public
 * checks are synchronized on the class, so they run one at a time.
 */
package kd.fi.bcm.common.auditlog;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 日志工具类
 */
public class OpLogHelper {

    private final static Log LOG = LogFactory.getLog(OpLogHelper.class);

    public final static String CACHE_KEY ="bcm_logsetting-OpLogHelper";

    /**
     * Key: accountId
     * Value: Key: bcm_oplog_management[sourcekey_subsourcekey], Value:Pair<enable, type>
    */
    private static LoadingCache<String, Map<String, Pair<Boolean, Integer>>> accidCache =
            CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build(
            new CacheLoader<String, Map<String, Pair<Boolean, Integer>>>() {
                @Override
                public Map<String, Pair<Boolean, Integer>> load(String accId) {
                    // Only rows with billstatus C and enable 1 are read, so disabled or unapproved
                    // entries are absent from the map and behave like unknown events.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(OpLogHelper.class.getName(),
                            "bcm_oplog_management", "sourcekey,subsourcekey,enable,opcategory",
                            new QFilter[]{
                                    new QFilter("billstatus", "=", "C"),
                                new QFilter("enable", "=", "1")}, null)) {
                        if (dataSet.isEmpty()) {
                            // An empty result still caches an empty map for the account, so every
                            // lookup until expiry finds nothing.
                            return Collections.emptyMap();
                        }
                        Map<String, Pair<Boolean, Integer>> result = new HashMap<>(16);
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // Rows that share a source and sub-source key overwrite each other,
                            // and the last row read wins.
                            result.put(buildKey.apply(row.getString("sourcekey"), row.getString("subsourcekey")),
                                    new Pair<>(row.getBoolean("enable"), row.getInteger("opcategory")));
                        }
                        return result;
                    }
                }
            }
    );

    /**
     * Builds the lookup key, e.g. (a, b) becomes a_b; a null part appears as the text null.
     */
    private static volatile BiFunction<String,String,String> buildKey = (x,y) -> String.format("%s_%s",x,y);

    public synchronized static int getOpCategory(String sourceKey , String subSourceKey) {
        try {
            Pair<Boolean,Integer> opInfo = accidCache.get(RequestContext.get().getAccountId()).get(buildKey.apply(sourceKey, subSourceKey));
            // An unknown event gets category 0, the same value returned when loading the account's
            // table fails.
            return Objects.nonNull(opInfo)?opInfo.p2:0;
        } catch (ExecutionException e) {
            LOG.error("op_log failed:"+e.getMessage(),e);
            return 0;
        }
    }
    /**
     * 检查事件是否可以被记录，可以被记录返回true，否则返回false
     */
    public synchronized static boolean checkEventEnable(String sourceKey, String subSourceKey) {
        if(StringUtils.isAnyEmpty(sourceKey,subSourceKey)){
            LOG.warn(String.format("not allowed event param is empty: sourceKey=%s, subSourceKey=%s",sourceKey,subSourceKey));
            return false;
        }
        try {
            Pair<Boolean,Integer> opInfo = accidCache.get(RequestContext.get().getAccountId()).get(buildKey.apply(sourceKey, subSourceKey));
            // An event with no configured row is treated as disabled.
            if(!Objects.nonNull(opInfo)) return false;
            return opInfo.p1;
        } catch (ExecutionException e) {
            LOG.error("op_log failed:"+e.getMessage(),e);
            return false;
        }
    }

    public synchronized static boolean checkModelEnable(String modelNumber, String sourceKey, String subSourceKey) {
        Map<String, Map<String, Boolean>> logConfigMap = GlobalCacheServiceHelper.getOrLoadFromCommonCache(CACHE_KEY,OpLogHelper::queryLogSetting);
        // A model's map links operation category text to an enabled flag; a model absent from
        // bcm_logsetting logs nothing.
        Map<String, Boolean> map = logConfigMap.get(modelNumber);
        if(map == null) return false;

        String needCheckKey = null;
        try {
            Pair<Boolean,Integer> opInfo = accidCache.get(RequestContext.get().getAccountId()).get( buildKey.apply(sourceKey, subSourceKey));
            if (!Objects.nonNull(opInfo)) return false;
            // The category is compared as text, e.g. category 2 looks up key 2 in the model's map,
            // matching the type strings queryLogSetting stores.
            needCheckKey = String.valueOf(opInfo.p2);
        } catch (ExecutionException e) {
            LOG.error("op_log failed:"+e.getMessage(),e);
            return false;
        }
        if (needCheckKey == null) return false;
        if(!map.containsKey(needCheckKey)) return false;
        if(!map.get(needCheckKey).booleanValue())return false;
        else {
            // The reachability check runs last, only after both configuration checks pass, so
            // disabled events never trigger a connection probe.
            return ESConnectHelper.isConnecting();
        }
    }

    private static Map<String, Map<String, Boolean>> queryLogSetting() {
        String selectProperties = "model.number,transactionlogsetting,transactionlogsetting.isenable,transactionlogsetting.type";
        // Loads every bcm_logsetting record with no filter and turns it into model number, then
        // type, then isenable; records with a blank model number and lines with a blank type are
        // skipped.
        DynamicObject[] dataSet = BusinessDataServiceHelper.load("bcm_logsetting",selectProperties, null);
        if (dataSet == null) return new HashMap<>();
        Map<String,Map<String,Boolean>> logConfig = new HashMap<>(dataSet.length);
        //打日志功能设置 log model

        Arrays.stream(dataSet).forEach(x -> {
            //注意循环体不要返回null值
            if (x == null || StringUtils.isBlank(x.getString("model.number"))){
                return;
            }
            Map<String,Boolean> curModelConfigMap = new HashMap<>(8);
            // A later record with the same model number replaces the earlier model's map entirely
            // instead of merging with it.
            logConfig.put(x.getString("model.number"),curModelConfigMap);
            //一条模板配置
            DynamicObjectCollection doc = x.getDynamicObjectCollection("transactionlogsetting");
            doc.forEach(y -> {
                if(y == null || StringUtils.isBlank(y.getString("type"))) {
                    return;
                }
                curModelConfigMap.put(y.getString("type"),y.getBoolean("isenable"));
            });
        });
        return logConfig;
    }


}

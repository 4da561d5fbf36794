/*
 * Caches an Algo DataSet under a generated cache id with a one-hour timeout, then serves its rows
 * by that id in pages or all at once, and removes the cache on request. Callers must call
 * cacheDataSet first and keep the returned id, because getData, getAllData and close only work
 * through that id.
 */
package kd.fi.bcm.common.db;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * <h1>数据结果集工具类</h1>
 * <li>DataSet分页，缓存</li>
 */
public class DataSetUtil {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DataSetUtil.class);

    /**
     * <h2>缓存数据集</h2>
     */
    public static String cacheDataSet(DataSet ds) {
        CacheHint hint = new CacheHint();
        //单位毫秒(1h)
        hint.setTimeout(1 * 60 * 60 * 1000);
        CachedDataSet cachedDataSet = ds.cache(hint);
        return cachedDataSet.getCacheId();
    }

    /**
     * <h2>获取数据集</h2>
     */
    public static List<Row> getData(String cacheId, int startIndex, int length) {
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
        // startIndex is a zero-based row offset and length a row count, so (100, 100) returns rows
        // 100 to 199.
        return cachedDataSet.getList(startIndex, length);
    }
    public static List<Row> getAllData(String cacheId) {
        try {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            // Reading from row 0 with the full row count returns every cached row in one list.
            return cachedDataSet.getList(0, cachedDataSet.getRowCount());}
        catch (AlgoException e){
                log.error(e);
        // An AlgoException from the lookup or the read is logged and turned into a KDBizException.
        throw new KDBizException("Cache dataset not found or timed out");}
    }

    /**
     * <h2>关闭数据集</h2>
     */
    public static void close(String cacheId) {
        Algo.removeCacheDataSet(cacheId);
    }

    public static void main(String[] args) {
        // Sample run that queries number and id of one model, caches the result and reads two
        // pages of 100 rows.
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_accountmembertree", "number,id", new QFilter[]{new QFilter("model", "=", 1615336513585820672l)}, null);
        String is = cacheDataSet(ds);
         getData(is, 0, 100);
         getData(is, 100, 100);
    }
}

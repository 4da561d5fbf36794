/*
 * Resolves and caches the OLAP connection (connect string, user name and password) for a model
 * number. getCacheConnectAddress hands a loader to a common cache under the key "_conn_adr_" plus
 * the model number. That loader first tries a serialized DatasourceModel in the "_bcm." app cache.
 * On a miss, it calls getDataSource, which reads the model's data source and runs checkDataSource.
 * It then stores the result through cacheDataSource. checkDataSource rejects a data source whose
 * bound account id differs from the current request's account, unless a configuration switch skips
 * the check.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Description 获取连接信息
 */
public class DataConnectCacheUtil {
	/**
	 * App cache name; entries under it are keyed by the bare model number, while the outer cache
	 * key in getCacheConnectAddress carries its own prefix.
	 */
	public static final String APP_BCM = "_bcm.";
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(DataConnectCacheUtil.class);
	
	/**
	 * 缓存多维库连接信息
	 * @param modelNum 模型number
	 * @param connect 多维库连接信息
	 */
	public static void cacheDataSource(String modelNum, DatasourceModel connect) {
		// A null connection is not stored, so the next lookup for that model misses and queries
		// again.
		if (connect != null) {
			// Stored as a serialized string; getCacheConnectAddress casts the deserialized object
			// back to DatasourceModel.
			String serial = ObjectSerialUtil.toByteSerialized(connect);
			AppCache.get(APP_BCM).put(modelNum, serial);
		}
	}
	
	/**
	 * 获取多维库连接信息并缓存
	 * @param modelNum 模型number
	 */
	public static DatasourceModel getCacheConnectAddress(String modelNum) {
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("_conn_adr_" + modelNum, () -> {
			String serial = AppCache.get(APP_BCM).get(modelNum, String.class);
			if (serial != null) {
				DatasourceModel connect = (DatasourceModel) ObjectSerialUtil.deSerializedBytes(serial);
				return connect;
			}
			// 重新获取多维库获取地址
			DatasourceModel connect = getDataSource(modelNum);
			// 缓存多维库连接信息
			cacheDataSource(modelNum, connect);
			return connect;
		});
	}

	public static DatasourceModel getDataSource(String modelNum) {
		QFilter mFilter = new QFilter("number", "=", modelNum);
		// Reads the model's data source fields through its reference, by model number.
		DynamicObject dataSource = QueryServiceHelper.queryOne("bcm_model", "datasource.number,datasource.dataconnect,datasource.username,datasource.password", new QFilter[] { mFilter });

		// No model row with that number ends in the KDBizException below.
		if (dataSource != null) {
			// The account check runs before the connection object is built, so an account mismatch
			// throws before any credentials are read into it.
			checkDataSource(dataSource.getString("datasource.number"));
			DatasourceModel connect = new DatasourceModel(dataSource.getString("datasource.dataconnect"), dataSource.getString("datasource.username"), dataSource.getString("datasource.password"));
			// Both user name and password must be non-empty; the connect string itself is not
			// checked here.
			if (StringUtils.isEmpty(connect.getPassword()) || StringUtils.isEmpty(connect.getUsername())) {
				throw new RuntimeException("olap connection password or user name is empty,please check olap connection info is correct.");
			}
			return connect;
		}
		throw new KDBizException("not found olap connection info.");
	}

	public static void checkDataSource(String number) {
		// 是否跳过数据源校验开关
		QFilter paramFilter = new QFilter("number", "=", "isSkipDataSourceCheck");
		DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", "config", paramFilter.toArray());
		// Skips the check for an empty number, or when the isSkipDataSourceCheck setting row
		// exists with config true.
		if (StringUtils.isEmpty(number) || (config != null && config.getBoolean("config"))) {
			return;
		}
		QFilter filter = new QFilter("number", "=", number);
		DynamicObject dataSource = QueryServiceHelper.queryOne("bcm_datasourceedit", "dataconnect,username,password,accountid", filter.toArray());
		// A missing data source row or an empty accountid passes without error.
		if (dataSource != null) {
			String accountId = dataSource.getString("accountid");
			if (StringUtils.isNotEmpty(accountId)) {
				// Throws only when the stored account id differs from the account id of the
				// running request.
				if (!accountId.equals(RequestContext.get().getAccountId())) {
					log.error(String.format("check account fail,current account id is:%s, data source account id is:%s ", RequestContext.get().getAccountId(), accountId));
					// The localized message names both account ids, then appends the recovery
					// steps, each on its own line.
					StringBuilder errorMsg = new StringBuilder(String.format(ResManager.loadKDString("当前数据源绑定的数据账套[ID:%1$s]与当前运行的数据账套[ID:%2$s]不一致，请确认。", "DataConnectCacheUtil_1", "fi-bcm-common", new Object[0]), accountId, RequestContext.get().getAccountId()))
                            .append("\n");
					errorMsg.append(ResManager.loadKDString("如是手工恢复的账套，可以通过下面方法解决：", "DataConnectCacheUtil_2", "fi-bcm-common", new Object[0])).append("\n");
					errorMsg.append(ResManager.loadKDString("1）新增对应多维库数据源；", "DataConnectCacheUtil_3", "fi-bcm-common", new Object[0])).append("\n");
                    errorMsg.append(ResManager.loadKDString("2）已有体系重新绑定新数据源；", "DataConnectCacheUtil_4", "fi-bcm-common", new Object[0])).append("\n");
					errorMsg.append(ResManager.loadKDString("3）新导入体系请选择新数据源在操作；", "DataConnectCacheUtil_5", "fi-bcm-common", new Object[0]));
					throw new KDBizException(errorMsg.toString());
				}
			}
		}
	}

}

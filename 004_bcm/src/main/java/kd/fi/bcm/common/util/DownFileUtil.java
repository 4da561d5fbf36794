/*
 * Registers a temporary file download URL for authorization by writing a distributed-cache entry
 * keyed by the file id. The entry holds the entity number and app id and expires after
 * TIMEOUT_SECONDS (7200 s, two hours). authorizedDownLoadFileUrl4CM is the same call with the app
 * id fixed to "cm".
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.UrlUtil;

/**
 * description:授权文件下载工具类，3600 * 2 = 7200
 *
 */
public class DownFileUtil {
	/** 向文件中心申请的时间为：2个小时 */
	public static final int TIMEOUT_SECONDS = 7200;
	/** 对于，文件中心，标记一下 */
	public static final String APP_CM = "cm";
	
	/**
	 * The shared distributed cache is obtained with an empty region name.
	 */
	private static final DistributeSessionlessCache REDIS_CACHE = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("");

	public static final String AUTH_DOWNLOAD_FILE_FLAG = "authDownloadFileFlag";
	
	/**
	 * 鉴权方法
	 */
	public static void authorizedDownLoadFileUrl(String url, String entityNum ,String appId) {
		// The file id comes from the URL's "id" parameter and forms the key "TempFileCheckId:"
		// plus that id.
		String tempFileId = UrlUtil.getParam(url, "id");
		Map<String, Object> refEntitiyMap = new HashMap<>(2);
		refEntitiyMap.put("entityNum", entityNum);
		refEntitiyMap.put("appId", appId);
		// The value is a JSON map with entityNum and appId; registering the same file id again
		// replaces the entry and restarts its expiry.
		REDIS_CACHE.put(
				"TempFileCheckId:" + tempFileId,
				SerializationUtils.toJsonString(refEntitiyMap), 
				TIMEOUT_SECONDS);
	}
	
	/**
	 * 文件中心的下载鉴权
	 * @param url 向文件中心获取地址后的response URL
	 * @param entityNum 
	 */
	public static void authorizedDownLoadFileUrl4CM(String url, String entityNum) {
		// 对于，文件中心
		authorizedDownLoadFileUrl(url, entityNum, APP_CM);
	}
}

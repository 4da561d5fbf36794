/*
 * Runs one data collection for a template and organization in a background thread and reports the
 * result only through the page cache of the page whose id it was given. It writes progress,
 * success, failure and tip counts, and the collected spread manager serialized to JSON under "sm",
 * so the page can poll these values while the collection runs.
 */
package kd.fi.bcm.formplugin.report;

import java.util.Map;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class DataCollectThread<V> implements Runnable {

	
	protected static final String CACHEKEY_PROGRESS = "datacollect_progress";
	private Long templateId;
	private Long orgId;
	private String modelnumber;
	private Long modelId;
	private Map<String, String> mapViewPoint ;
	private boolean hasdim;
	private SpreadManager sm;
	private String pageId;
	private static final String SUCCUNUMS = "succnums";
	private static final String FAILNUMS = "failnums";
	private static final String TIPNUMS = "tipnums";
	
	public DataCollectThread(Long templateId, Long orgId, String modelnumber, Long modelId,
			Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm, String pageId) {
		super();
		this.templateId = templateId;
		this.orgId = orgId;
		this.modelnumber = modelnumber;
		this.modelId = modelId;
		this.mapViewPoint = mapViewPoint;
		this.hasdim = hasdim;
		this.sm = sm;
		this.pageId = pageId;
	}

	@Override
	public void run() {
		// The cache is opened from the page id rather than passed in, so this thread can run apart
		// from the form request.
		PageCache pageCache = new PageCache(pageId);
		// Progress reads 50 during collection and 100 once collection ends; on success counts and
		// "sm" are written first, so a reader seeing 100 gets the final results. The counters are
		// reset first so earlier counts do not show.
		pageCache.put(CACHEKEY_PROGRESS, String.valueOf(50));
		pageCache.put(SUCCUNUMS, "0");
		pageCache.put(FAILNUMS, "0");
		pageCache.put(TIPNUMS, "0");
		try {
			// If collection throws, "sm" and the counters keep their reset values; progress still
			// becomes 100 and the exception leaves run.
			OrgDCContext con = DataCollectUtil.doCollect(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
			// 替换原来的sm
			pageCache.put("sm", JsonSerializerUtil.toJson(con.getSpreadManager()));
			pageCache.put(SUCCUNUMS, String.valueOf(con.getSuccessacctSum()));
			pageCache.put(FAILNUMS, String.valueOf(con.getFailacctSum()));
			pageCache.put(TIPNUMS, String.valueOf(con.getTipLogSum()));
		} finally {
			pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
		}
	}

}

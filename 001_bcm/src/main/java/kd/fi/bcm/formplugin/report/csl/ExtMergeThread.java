/*
 * Clears and then re-merges extracted data into a spread report on a separate thread. Progress and
 * any failure are published through the page cache of the given page id, so the page can poll for
 * them.
 */
package kd.fi.bcm.formplugin.report.csl;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.util.ExtDataMergeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * @see ExtDataMergeUtil
 * 进提取件合并的线程
 */
class ExtMergeThread implements Runnable{


	protected static final String CACHEKEY_PROGRESS = "datacollect_progress";//缓存标志
	
	private SpreadManager sm;
	private IRelaMembSupplier<String, String> orgsup;
	private String showNumber;
	private String pageId;
	
	
	public ExtMergeThread(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgsup, String pageId){
		this.orgsup = orgsup;
		this.showNumber = showNumber;
		this.sm = sm;
		this.pageId = pageId;
	}
	
	@Override
	public void run() {
		PageCache pageCache = new PageCache(pageId);
		// Marks the work as half done before it starts.
		pageCache.put(CACHEKEY_PROGRESS, String.valueOf(50));
		try {
			ExtDataMergeUtil.clearExtData(sm, showNumber, orgsup);
			ExtDataMergeUtil.mergeExtData(sm, showNumber, orgsup);
		} catch (Exception e) {
			// A failure is not rethrown; its first cause message is stored under "exterror" for
			// the page to read.
			pageCache.put("exterror", ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10));
		}finally {
			// Progress reaches 100 on both success and failure, so a poller always sees
			// completion.
			pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
		}
	}
	
}

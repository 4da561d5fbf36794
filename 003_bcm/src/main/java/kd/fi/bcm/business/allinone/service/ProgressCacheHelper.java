/*
 * Keeps a merge task's running progress in the application cache as the string
 * "leafCount,nonLeafCount", under the key MergeCount$ plus the task id. initProcess seeds "0,0",
 * setProcess increments one of the two counts under a distributed lock, getProcess parses the
 * pair, and removeProcess drops the key.
 */
package kd.fi.bcm.business.allinone.service;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ProgressCacheHelper { 

    public static final String KEY_PROCESS = "MergeCount$";

    /**
     * key长久运行进度; value 叶子节点完成数,非叶子节点完成数
     */
    public static void initProcess(long id) {
        // Seeds only when absent, so a second call does not reset existing counts.
        String key = KEY_PROCESS + id;
        if (AppCacheServiceHelper.get(key) == null) {
            AppCacheServiceHelper.put(key, "0,0");
        }
    }

    public static void setProcess(long id, boolean isLeaf) {
        // One retry; if it also fails, the error is logged and the count is left unchanged.
        try {
            resetProcess(id, isLeaf);
        } catch (Exception ex) {
            try {
                resetProcess(id, isLeaf);
            } catch (Exception e) {
                // 本处异常不影响运行，仅记录日志即可。
                ErrorLogServiceHelper.saveErrorLog(id, "MergeSetProcess", "", ThrowableHelper.getThreadTrace());
            }
        }
    }

    private static void resetProcess(long id, boolean isLeaf) {
        String key = KEY_PROCESS + id;
        // 加锁,检测+设值
        try (DLock lock = DLock.create(key)) {
            // The read and write happen only while the lock is held, so concurrent tasks do not
            // lose increments; if the lock is not obtained within 3000 ms, nothing is counted and
            // no exception reaches setProcess.
            if (lock.tryLock(3000L)) {
                try {
                    if (AppCacheServiceHelper.get(key) == null) {
                    	// A missing key starts the pair at this first count, so a leaf gives
                    	// "1,0".
                    	int leafCount = isLeaf ? 1 : 0;
                    	int orgCount = isLeaf ? 0 : 1;
                        AppCacheServiceHelper.put(key, leafCount +","+orgCount);
                    } else {
                        String value = (String) AppCacheServiceHelper.get(key);
                		String[] split = value.split(",");
                		int leafCount = Integer.parseInt(split[0]);
                		int orgCount = Integer.parseInt(split[1]);
                        // For example, "2,3" with isLeaf true becomes "3,3".
                        if (isLeaf) {
                        	leafCount ++;
                        }else {
                        	orgCount ++;
                        }
                        AppCacheServiceHelper.put(key, leafCount +","+orgCount);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 移除进度缓存
     */
    public static void removeProcess(Long id) {
        AppCacheServiceHelper.remove(KEY_PROCESS + id);
    }

    public static Pair<Integer, Integer> getProcess(Long id) {
        String key = KEY_PROCESS + id;
        if (AppCacheServiceHelper.get(key) != null) {
        	String value = (String) AppCacheServiceHelper.get(key);
    		String[] split = value.split(",");
    		int leafFinishedCount = Integer.parseInt(split[0]);
    		int subFinishedCount = Integer.parseInt(split[1]);
            return Pair.onePair(leafFinishedCount, subFinishedCount);
        }
        // (-1,-1) signals that no progress is cached for this id.
        return Pair.onePair(-1, -1);
    }
}

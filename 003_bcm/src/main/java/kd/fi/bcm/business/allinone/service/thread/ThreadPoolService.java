/*
 * Runs work asynchronously on a set of fixed-size named thread pools and, for batches of
 * callables, waits for every task before returning their results. Each pool is built once at class
 * load by BcmThreadPool, which registers the raw executor in a shared map under its pool name and
 * hands a wrapped ThreadPool back to a static field. The public run methods submit an IRunner
 * through doExecute, which attaches a request context copied from the caller. Some methods also
 * carry the caller's ThreadCache entries into the worker. A static block then listens for
 * configuration changes and resizes each registered executor.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Static fields initialize in textual order, so the executor map must stay above the pool fields
 * and the resize block below them; otherwise registration would fail or the listener would miss
 * pools.
 */
public class ThreadPoolService {

    private final static Log log = LogFactory.getLog(ThreadPoolService.class);

    /**
     * Each pool name is used three ways: as the thread-name prefix, as the key in the executor
     * map, and as the prefix of the "<name>_pool_maxthread" setting the resize listener watches.
     */
    private final static String pool_name_allInOne = "bcm_allInOne";
    private final static String pool_name_detail = pool_name_allInOne + "-detail";
    private final static String pool_name_unit = pool_name_allInOne + "-unit";
    private final static String pool_name_unitwaiting = pool_name_allInOne + "-unitwaiting";
    private final static String pool_name_Integrate = "bcm_Integrate-detail";
    private final static String pool_name_Integrate_bat = "bcm_Integrate-detail_bat";
    private final static String pool_name_dataCollect = "bcm_dataCollect";
    private final static String pool_name_dataCollect4org = "bcm_dataCollect4org";
    private final static String pool_name_modelOlap = "bcm_modelolap";
    private final static String pool_name_adjustOper = "bcm_adjustOper";
    private final static String pool_name_adjustopersync = "bcm_adjustOperSync";
    private final static String pool_name_syncthread = "bcm_syncThreadOpr";
    private final static String pool_name_syncthreadOther = "bcm_syncThreadOprOther";
    private final static String pool_name_fumularCollect = "bcm_cslreportprocess";
    private final static String pool_name_mergechkCollect = "bcm_merge_chk";
    private final static String pool_name_reportlistchk = "bcm_reportlist_chk";
    private final static String pool_name_schedulechk = "bcm_schedule_chk";
    private final static String pool_name_reportexport = "bcm_reportexport";
    private final static String pool_name_syncfumulars = "bcm_sync_formulas";
    private final static String pool_name_permUpgrade = "bcm_perm_upgrade";
    private final static String pool_name_modelUpgrade = "bcm_model_upgrade";
    private final static String pool_name_tplLinkInfo = "bcm_tplLinkInfo";
    private final static String pool_name_glIntegrate = "bcm_glIntegrate";
    private final static String pool_name_extMerge = "bcm_extMerge";

    /**
     * These two names are public, so callers can pass them to getTreadPoolByName or build their
     * size keys; the other names are private.
     */
    public final static String pool_name_adjustunitwaiting = "pool_name_adjustunitwaiting";
    public final static String pool_name_adjustdetailtask = "pool_name_adjustdetailtask";

    /**
     * Evaluated once at class load, before the pools exist. For example, a system property
     * "pool_name_adjustunitwaiting_pool_maxthread=200" yields 200, and an absent or unparsable
     * property yields the default 150.
     */
    public final static int pool_AdjustUnitWaiting_MaxThread = getCurrentMaxThreadPool(pool_name_adjustunitwaiting, 150);
    public final static int pool_AdjustDetailTask_MaxThread = getCurrentMaxThreadPool(pool_name_adjustdetailtask, 50);

    /**
     * Startup sizes for the four all-in-one pools come from these keys, which are not of the
     * "<pool name>_pool_maxthread" form the resize listener observes.
     */
    private final static int pool_detail_MaxThread =
            Integer.getInteger("bcm_detail_pool_maxthread", 80);
    private final static int pool_unit_MaxThread =
            Integer.getInteger("bcm_unit_pool_maxthread", 100);
    private final static int pool_wait_MaxThread =
            Integer.getInteger("bcm_wait_pool_maxthread", 100);
    
    /**
     * Holds the raw executors, not the wrappers, so resizing through this map acts on the same
     * executor each wrapper was built from.
     */
    private final static Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);

    /**
     * Builds every pool of this class; each build also registers the executor in
     * ThreadPoolExecutorHolder as a side effect.
     */
    static class BcmThreadPool {

        /**
         * Passes the new executor to ThreadLifeCycleManager and exposes the result through
         * ThreadPoolImpl, the type the run methods submit to.
         */
        private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        /**
         * The queue is unbounded, so the executor never starts more threads than the core size;
         * every caller passes equal core and max, so the max only matters after a resize. With
         * core timeout enabled and a 30-second keep-alive, an idle pool drops to zero threads. A
         * second call with the same name would replace the map entry.
         */
        private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                // One counter per factory, so threads are named like "bcm_modelolap-1",
                // "bcm_modelolap-2". The number keeps rising as idle threads expire and new ones
                // replace them.
                private final AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                }
            });
            executor.allowCoreThreadTimeOut(true);
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }

    /**
     * The general pool reuses the detail thread count rather than a setting of its own.
     */
    private final static ThreadPool threadPool = BcmThreadPool.createCachedExecutorService(pool_name_allInOne, pool_detail_MaxThread, pool_detail_MaxThread);
    private final static ThreadPool threadPool4Detail = BcmThreadPool.createCachedExecutorService(pool_name_detail, pool_detail_MaxThread, pool_detail_MaxThread);
    private final static ThreadPool threadPool4Unit = BcmThreadPool.createCachedExecutorService(pool_name_unit, pool_unit_MaxThread, pool_unit_MaxThread);
    private final static ThreadPool threadPool4UnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_unitwaiting, pool_wait_MaxThread, pool_wait_MaxThread);

    /**
     * The remaining pools have fixed sizes; only the two adjust pools read their start size from a
     * property.
     */
    private final static ThreadPool threadUserPermDetail = BcmThreadPool.createCachedExecutorService(pool_name_permUpgrade, 8, 8);
    private final static ThreadPool threadModelPermUpgrade = BcmThreadPool.createCachedExecutorService(pool_name_modelUpgrade, 8, 8);

    private final static ThreadPool threadPoolIntegrateDetail = BcmThreadPool.createCachedExecutorService(pool_name_Integrate, 10, 10);
    private final static ThreadPool threadPoolIntegrateDetailBat = BcmThreadPool.createCachedExecutorService(pool_name_Integrate_bat, 5, 5);
    private final static ThreadPool threadPool4glIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_glIntegrate, 5, 5);
    private final static ThreadPool threadPool4DataCollect = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect, 5, 5);

    private static ThreadPool threadPool4DataCollect4org = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect4org, 5, 5);
    private final static ThreadPool threadPool4ModelOlap = BcmThreadPool.createCachedExecutorService(pool_name_modelOlap, 10, 10);
    private final static ThreadPool threadPool4AdjustOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustOper, 10, 10);
    private final static ThreadPool threadPool_AdjustUnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_adjustunitwaiting, pool_AdjustUnitWaiting_MaxThread, pool_AdjustUnitWaiting_MaxThread);
    private final static ThreadPool threadPool_AdjustDetailTask = BcmThreadPool.createCachedExecutorService(pool_name_adjustdetailtask, pool_AdjustDetailTask_MaxThread, pool_AdjustDetailTask_MaxThread);
    
    private final static ThreadPool threadPool4Sync = BcmThreadPool.createCachedExecutorService(pool_name_syncthread, 50, 50);
    private final static ThreadPool threadPool4SyncOther = BcmThreadPool.createCachedExecutorService(pool_name_syncthreadOther, 50, 50);

    private final static ThreadPool threadPool4FumularCollect = BcmThreadPool.createCachedExecutorService(pool_name_fumularCollect, 50, 50);
    /**
     * A single thread with a FIFO queue runs formula-sync tasks one at a time, in submission
     * order.
     */
    private final static ThreadPool threadPool4SyncFumulars = BcmThreadPool.createCachedExecutorService(pool_name_syncfumulars, 1, 1);

    private final static ThreadPool threadPool4MergeChkCollect = BcmThreadPool.createCachedExecutorService(pool_name_mergechkCollect, 5, 5);

    private final static ThreadPool threadPool4ReportListChk = BcmThreadPool.createCachedExecutorService(pool_name_reportlistchk, 5, 5);

    private final static ThreadPool threadPool4ScheduleChk = BcmThreadPool.createCachedExecutorService(pool_name_schedulechk, 5, 5);
    private final static ThreadPool threadPool4ReportExport = BcmThreadPool.createCachedExecutorService(pool_name_reportexport, 5, 5);

    private final static ThreadPool threadPool4UpdateTplLinkInfo = BcmThreadPool.createCachedExecutorService(pool_name_tplLinkInfo, 10, 10);

    private final static ThreadPool threadPool4ExtMerge = BcmThreadPool.createCachedExecutorService(pool_name_extMerge, 10, 10);
    
    /**
     * Reads a JVM system property via Integer.getInteger, not an environment variable. It falls
     * back to defaultSize when the property is missing or not an integer.
     */
    public static int getCurrentMaxThreadPool(String poolName, int defaultSize) {
        return Integer.getInteger(poolName + "_pool_maxthread", defaultSize);
    }

    /**
     * Runs the task on the sync pool and carries two ThreadCache entries from the caller into the
     * worker: the all-in-one flag and the "cache_node_prefix" process id.
     */
    public static void runInSyncThread(IRunner runner) {
        // Both values are read here, on the submitting thread. The lambda only sees these captured
        // copies, because it runs on a pool thread.
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        doExecute(threadPool4Sync, () -> {
            long start = System.currentTimeMillis();
            // The flag is only set, never cleared, so a worker is marked only when the caller was
            // marked.
            if (isAllInOne) {
                ThreadCache.put("all_in_one_thread", true);
            }
            hintAllInOneFlag(processId);
            runner.doRun();
            // Elapsed time is logged only when doRun returns normally. An exception skips this
            // line and propagates to the pool.
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    /**
     * Same submit-and-time pattern as runInSyncThread, but no ThreadCache entries are copied; the
     * methods below differ only in the pool they target.
     */
    public static void runFormularCollectThread(IRunner runner) {
        doExecute(threadPool4FumularCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runTemplateFormularsSyncThread(IRunner runner) {
        doExecute(threadPool4SyncFumulars, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runExtMergeThread(IRunner runner) {
        doExecute(threadPool4ExtMerge, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runMergeChkThread(IRunner runner) {
        doExecute(threadPool4MergeChkCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--merge--chk--spendtime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runReportListChkThread(IRunner runner) {
        doExecute(threadPool4ReportListChk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--reportlist--chk--spendtime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runScheduleChkThread(IRunner runner) {
        doExecute(threadPool4ScheduleChk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--schedule--chk--spendtime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    /**
     * Submits each callable to the sync-other pool and blocks the caller until all of them finish.
     * With zero tasks the latch starts at 0 and an empty list returns at once. A call made from a
     * thread of this same pool holds one of its 50 threads while it waits.
     */
    public static <R> List<R> runInWaiting4Thread(Callable<R>... tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.length));
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // When the caller has no process id, one generated id is shared by every task in the
        // batch, so all of them write the same "cache_node_prefix".
        processId = processId == null ? "" + GlobalIdUtil.genGlobalLongId() : processId;
        Object threadProcessId = processId;
        for (Callable<R> task : tasks) {
            threadPool4SyncOther.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(threadProcessId);
                    R r = task.call();
                    // Results are appended as tasks complete, so list order follows completion,
                    // not argument order. A null return is added like any other value.
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    // Counting down in finally means failed tasks also release the latch, so await
                    // cannot hang on a thrown exception.
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            // Waits with no timeout; a task that never returns blocks the caller indefinitely.
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    public static void runInModelOlapThread(IRunner runner) {
        doExecute(threadPool4ModelOlap, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });

    }

    public static void runInReportExportThread(IRunner runner) {
        doExecute(threadPool4ReportExport, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });

    }

    public static void runInAdjustOperThread(IRunner runner) {
        doExecute(threadPool4AdjustOper, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });

    }

    public static void runInAdjustDetailTaskThread(IRunner runner) {
        doExecute(threadPool_AdjustDetailTask, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });

    }

    public static void runInAdjustUnitWaitingThread(IRunner runner) {
        doExecute(threadPool_AdjustUnitWaiting, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });

    }

    public static void runInIntegrateThread(IRunner runner) {
        doExecute(threadPoolIntegrateDetail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInIntegrateBatThread(IRunner runner) {
        doExecute(threadPoolIntegrateDetailBat, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInGlIntegrateThread(IRunner runner) {
        doExecute(threadPool4glIntegrate, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInUpdateTemplateLinkInfoThread(IRunner runner) {
        doExecute(threadPool4UpdateTplLinkInfo, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInThread(IRunner runner) {
        doExecute(threadPool, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInThread4Detail(IRunner runner) {
        doExecute(threadPool4Detail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runInThread4Unit(IRunner runner) {
        doExecute(threadPool4Unit, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void waitInThread4Unit(IRunner runner) {
        doExecute(threadPool4UnitWaiting, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runDataCollectThread(IRunner runner) {
        doExecute(threadPool4DataCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void runDataCollect4OrgThread(IRunner runner) {
        doExecute(threadPool4DataCollect4org, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void upgradeServiceThread(IRunner runner) {
        doExecute(threadUserPermDetail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    public static void upgradeModelThread(IRunner runner) {
        doExecute(threadModelPermUpgrade, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        });
    }

    /**
     * Same wait-for-all contract as runInWaiting4Thread on the template-link pool: it returns
     * successful results in completion order and silently omits failures. Unlike that method, it
     * copies no ThreadCache entries into the workers.
     */
    public static <R> List<R> runInUpdateTemplateLinkInfoThreadForCallable(Callable<R>... tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        CopyOnWriteArrayList<R> result = new CopyOnWriteArrayList<>();
        for (Callable<R> task : tasks) {
            threadPool4UpdateTplLinkInfo.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    R r = task.call();
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fire-and-forget: nothing is returned to the caller. The request context is built here, on
     * the submitting thread, before the task is queued.
     */
    private static void doExecute(ThreadPool threadPool, Runnable runner) {
        threadPool.execute(runner, createRequestContext());
    }

    /**
     * Builds a fresh thread-pool context and copies only the client and login IP from the caller's
     * current RequestContext, so it must be called on a thread that has one.
     */
    private static RequestContext createRequestContext() {
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }

    /**
     * Writes the id only when it is non-null and its string form is non-empty, so an absent id
     * leaves the worker's existing cache entry untouched.
     */
    private static void hintAllInOneFlag(Object processId) {
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put("cache_node_prefix", "" + processId);
        }
    }

    // 监听配置变更，动态调整各线程池的核心线程数
    static {
        // Runs after every pool field has registered its executor, so it attaches one listener per
        // pool name. Pools added later need their field declared above this block.
        ThreadPoolExecutorHolder.forEach((key, value) -> {
            // 注册监听器
            ConfigurationUtil.observeChange(key + "_pool_maxthread", (poolKey, newValue) -> {
                // The listener ignores the delivered newValue and re-reads the system property
                // under the same key.
                Integer newMaxThread = Integer.getInteger(key + "_pool_maxthread");
                // A missing, zero or negative value leaves the pool unchanged. A value above the
                // maximum raises the maximum first, as the core size may not exceed it.
                if(newMaxThread != null && newMaxThread > 0){
                    if (newMaxThread > value.getMaximumPoolSize()) {
                        value.setMaximumPoolSize(newMaxThread);
                    }
                    // Core size follows the new value in both directions. For example, with a
                    // maximum of 80, a value of 120 raises the maximum to 120 and then the core to
                    // 120; a value of 40 sets the core to 40 and leaves the maximum at 80. With
                    // the unbounded queue, the core size alone caps the running threads.
                    value.setCorePoolSize(newMaxThread);
                    log.info(String.format("--bcm-- threadPool [%s] set core pool size [%d] successfull.", key, newMaxThread));
                }
            });
        });
    }

    /**
     * Returns the raw executor registered under that pool name, or null for an unknown name;
     * callers can inspect or resize it directly.
     */
    public static ThreadPoolExecutor getTreadPoolByName(String name){
        return ThreadPoolExecutorHolder.get(name);
    }

}

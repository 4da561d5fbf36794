/*
 * Tracks merge-progress records that this JVM is running and marks them failed on JVM shutdown.
 * monitorProgress adds an id to a static set, installs the shutdown hook on first use, and
 * refreshes the id's heartbeat in ProcessStatusHeartBeatChecker. removeMonitorProgress drops both
 * again. At shutdown the hook loads the remaining ids from bcm_mergeprogressentity and sets a
 * failure log, FAIL status and current end time before saving them.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <JvM推出Hook管理器>.<br/>
 * <JvM推出线程管理器>.
 */
public final class JVMShutdownHook {

    /**
     * Set on the first monitorProgress call so later calls return early instead of registering
     * another hook.
     */
    private static volatile boolean hasAddMonitorAllInOneHook = false;
    /**
     * Ids added by monitorProgress and not yet removed. The shutdown hook reads it to decide which
     * records to fail.
     */
    private static Set<Long> monitorAllInOnePool = new HashSet<>();

    
    private static void addMonitorAllInOneHook() {
        if (hasAddMonitorAllInOneHook) {
            return;
        }
        hasAddMonitorAllInOneHook = true;
        addHook(() -> {
            // With an empty set the hook does nothing, so no load or save happens when every
            // monitored process was removed.
            if (!monitorAllInOnePool.isEmpty()) {
                new ManagedThreadFeature().start();
                // The endtime-is-null filter leaves records that already finished untouched, even
                // if their ids were never removed.
                DynamicObject[] updateObjs = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "id,failedlog,fstatus,endtime", new QFBuilder().add("id", "in", monitorAllInOnePool).add("endtime", "is null", null).toArray());
                for (DynamicObject updateObj : updateObjs) {
                    updateObj.set("failedlog", ResManager.loadKDString("因服务意外退出，导致合并终止，请在服务正常后重试！", "JVMShutdownHook_0", "fi-bcm-business", new Object[0]));
                    updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
                    updateObj.set("endtime", new Date());
                }
                SaveServiceHelper.save(updateObjs);
            }
        });
    }

    
    public static void monitorProgress(Long progressId) {
        monitorAllInOnePool.add(progressId);
        addMonitorAllInOneHook();
        ProcessStatusHeartBeatChecker.updateHeartBeat(progressId);
    }

    
    public static void removeMonitorProgress(Long progressId) {
        monitorAllInOnePool.remove(progressId);
        ProcessStatusHeartBeatChecker.removeHeartBeat(progressId);
    }

    
    public static void addHook(IHook hook) {
        // The context is copied when the hook is registered, so the shutdown thread runs with the
        // context of the first caller of monitorProgress.
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        ctx.setClient("bcm-Hook-thread");
        Runnable runnable = new RequestContextRunnable(() -> hook.doHook(), ctx);
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }

    
}

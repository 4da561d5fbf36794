/*
 * Runs consolidation for one org and, depending on context flags, its subtree. dispatchService
 * builds the org node, expands one level, then takes one of three paths: single (this org only),
 * merge-all (child units are processed recursively before their parent) or direct (each child
 * once, then the parent). A non-root leaf is handled locally by DetailOrgCslExecuteService;
 * everything else goes to MsServiceHelper.invokeCslService as string forms of a context and a
 * node. Child work runs on ThreadPoolService pools and is joined with CountDownLatch. Failures are
 * logged and written to the progress record named by the context's progress id.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CslServiceDispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(CslServiceDispatcher.class);

    /**
     * Rule: unit org/(leaf_detail/leaf_share) call unit
     */
    @Override
    public void dispatchService(ExecuteContext ctx) {
        // Only a context marked as entry registers its progress id with the shutdown hook.
        if (ctx.isEntryCtx()) {
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }

        try {
            OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(),
                    (Long) ctx.getScenario().getId(),
                    (Long) ctx.getFy().getId(),
                    (Long) ctx.getPeriod().getId());
            OrgNode node = build.genOrgNode((Long) ctx.getOrg().getId());
            // only need extend its children when need calc its children when execute
            build.extendDirectChildren(node);
            // Children are expanded before branching because the merge-all and direct paths
            // iterate them, while the single path does not use them.
            if (ctx.isSingleCalc()) {
                singleOrgCsl(node, ctx);
            } else if (ctx.isMergeAll()) {
                multiOrgCsl(node, ctx);
            } else {
                directOrgCsl(node, ctx);
            }
        } catch (Exception e) {
            log.error("DispatchCslService Error: ", e);
            handleFailed(e, ctx);
        }
    }

    private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {
        // The root member "Entity" is sent to the remote service even when it is a leaf.
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // unit or root org
            MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
        }
    }

    /**
     * Three phases: children are processed and awaited, then each unit child is sent again with
     * the csl flag set and awaited, then the node itself is imported unless it is the root.
     */
    private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // Sized to the child count, and each task counts down in finally, so await returns
            // after every child has finished, failing ones included; with no children it returns
            // at once.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                // Each child is expanded here so its leaf flag, which may change for shared
                // members, decides which pool it goes to.
                OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(),
                        (Long) ctx.getScenario().getId(),
                        (Long) ctx.getFy().getId(),
                        (Long) ctx.getPeriod().getId());
                build.extendDirectChildren(child);
                if (child.isLeaf()) {
                    ThreadPoolService.runInThread4Detail(() -> {
                        try {
                            MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                        } catch (BcmCslException e) {
                            // ignore bcm error
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch (Exception e) {
                            handleFailed(e, ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                } else {
                    // A unit child runs the whole dispatch again on a copied context, so its own
                    // subtree is processed inside this task before the latch counts down.
                    ThreadPoolService.waitInThread4Unit(() -> {
                        try {
                            dispatchService(copyContext(ctx, child));
                        } catch (BcmCslException e) {
                            // ignore bcm error
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch (Exception e) {
                            handleFailed(e, ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                }
            });

            try {
                latch.await();
                // Counts unit children to size the second latch; with none, the second phase is
                // skipped.
                AtomicInteger unitOrgSize = new AtomicInteger(0);
                node.getChildren().forEach(c -> {
                    if (!c.isLeaf()) {
                        unitOrgSize.incrementAndGet();
                    }
                });
                if (unitOrgSize.get() != 0) {
                    CountDownLatch latch2 = new CountDownLatch(unitOrgSize.get());
                    node.getChildren().forEach(child -> {
                        if (!child.isLeaf()) {
                            ThreadPoolService.runInThread4Unit(() -> {
                                try {
                                    ExecuteContext newctx = copyContext(ctx, child);
                                    // The copied context carries csl true for this call, while the
                                    // unit import call further down sends the caller's own context
                                    // with csl false.
                                    newctx.setCsl(true);
                                    MsServiceHelper.invokeCslService(newctx.toString(), child.toString());
                                } catch (BcmCslException e) {
                                    // ignore bcm error
                                    if (!child.isSkipMerge()) {
                                        errorCount.incrementAndGet();
                                    }
                                } catch (Exception e) {
                                    handleFailed(e, ctx);
                                    if (!child.isSkipMerge()) {
                                        errorCount.incrementAndGet();
                                    }
                                } finally {
                                    latch2.countDown();
                                }
                            });
                        }
                    });
                    latch2.await();
                }
                // unit import
                if (!isRootNode(node)) {
                    try {
                        ctx.setCsl(false);
                        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    } catch (BcmCslException e) {
                        handleFailed(e, ctx);
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                    }
                }
            } catch (InterruptedException e) {
                handleFailed(e, ctx);
            }

        }
    }

    /**
     * Unlike merge-all, every child, leaf or unit, goes once to the detail pool as one remote call
     * with no recursion, before the parent is imported.
     */
    private void directOrgCsl(OrgNode node, ExecuteContext ctx) {
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                ThreadPoolService.runInThread4Detail(() -> {
                    try {
                        MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                    } catch (BcmCslException e) {
                        // ignore bcm error
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                });
            });
            try {
                latch.await();
                // unit import
                if (!isRootNode(node)) {
                    try {
                        ctx.setCsl(false);
                        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    } catch (BcmCslException e) {
                        handleFailed(e, ctx);
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                    }
                }
            } catch (InterruptedException e) {
                handleFailed(e, ctx);
            }
        }
    }

    /**
     * Records the failure first, then logs it as a warning.
     */
    private void handleFailed(Exception e, ExecuteContext ctx) {
        saveProcessRecord(e, ctx);
        log.warn("--bcm--allinone error-----" + e);
    }

    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        // A progress id of 0 means there is no progress record, so nothing is saved.
        if (progressId == 0L) {
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // Each failure appends its trace to the existing failedlog text, so several failing
        // children leave several entries; status is set to FAIL with the current end time.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }

    private boolean isRootNode(OrgNode node) {
        return "Entity".equals(node.getNumber());
    }

    /**
     * The copy keeps model, year, period, scenario and force flag, swaps in the child as org and
     * sets cslInOne; the csl and single-calc flags are not carried over.
     */
    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(),
                ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
        executeContext.setCslInOne(true);
        syncCtx2New(ctx, executeContext);
        return executeContext;
    }

    /**
     * Passes entry org, template ids and scope, skip flags, progress id and merge-all flag to the
     * child context, so children share the caller's options and progress record.
     */
    private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
        newCtx.setEntryOrgId(oldCtx.getEntryOrgId());
        newCtx.setTempids(oldCtx.getTempids());
        newCtx.setFromRpt(oldCtx.isFromRpt());
        newCtx.setTmpscope(oldCtx.getTmpscope());
        newCtx.setSkipCheck(oldCtx.isSkipCheck());
        newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
        newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
        newCtx.setProgressId(oldCtx.getProgressId());
        newCtx.setSkipInvElim(oldCtx.isSkipInvElim());
        newCtx.setSkipCommPaperElim(oldCtx.isSkipCommPaperElim());
        newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
        newCtx.setMergeAll(oldCtx.isMergeAll());
    }


}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2 sharing page: the share resync that the page starts off the request (BatchProcessHelper.handleAsync) is in the store written back. */
class J02SharingR13Test {
    @Test
    void theSharedMembersChildrenAreSharedBelowTheShare() throws Exception {
        // the accounts' parents held as bare ids (the root's parent 0, no record); CF (3, children R3003, R3044, R3066) shared under PL
        String data = J01Data.copyWithExtra();
        // Java's common pool kept busy by other work until the run has ended (with a parallelism of 1 CompletableFuture takes a thread of its own
        // and this cannot hold it back): work handed to that pool, which the run does not wait for, would be missing from the store written back
        int busy = ForkJoinPool.getCommonPoolParallelism();
        CountDownLatch started = new CountDownLatch(busy);
        AtomicBoolean ended = new AtomicBoolean();
        for (int i = 0; i < busy; i++) {
            ForkJoinPool.commonPool().execute(() -> {
                started.countDown();
                for (int n = 0; n < 600 && !ended.get(); n++) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
                }
            });
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "select:treeentryentity=3",
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "PL"), "click:btngo", "click:bar_add");
        ended.set(true);
        assertTrue(out.endsWith("showSuccessNotification: 操作成功。\n"), out);
        JSONObject cf = null;
        JSONObject r3044 = null;
        for (Object o : J01Data.store(data).getJSONArray("bcm_accountmembertree")) {
            JSONObject row = (JSONObject) o;
            if ("3".equals(row.getString("storagetype")) && "CF".equals(row.getString("number"))) {
                cf = row;
            } else if ("3".equals(row.getString("storagetype")) && "R3044".equals(row.getString("number"))) {
                r3044 = row;
            }
        }
        assertTrue(cf != null && r3044 != null, out);
        assertEquals(cf.getLongValue("id"), r3044.getJSONObject("parent").getLongValue("id"));
        assertEquals(J01Data.id("bcm_accountmembertree", "R3044"), r3044.getJSONObject("copyfrom").getLongValue("id"));
    }
}

/*
 * Drives the sharing page on model 7101's Account members by scripting left-row selections,
 * right-tree clicks and clicks on go and add. It then checks the tips the run emits and the
 * account records written back to the store. Left rows are addressed by index and right-tree nodes
 * by member id from J01Data.id. A stored row with storagetype "3" is a share, and its parent and
 * copyfrom tie it to the target and to the source member. The last test keeps Java's common pool
 * busy during the run so that the resync handed off asynchronously still lands in the store.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/**
 * J2 sharing page action: the left search's arrows step through the hits and stop at both ends.
 * <p>
 * J2 sharing page rules: no share of a member stored as not shared, below itself, under a target holding it, or twice.
 * Their data declares an account's parent a reference, taken only in a JVM where no earlier run typed it.
 * <p>
 * J2 sharing page rules: a share needs a member picked, a target not itself a share, and members of one parent.
 * Their data as above (j01/parentref.json types an account's parent a reference).
 * <p>
 * J2 sharing page: nothing is shared below a member that is never shared. Its data as above (j01/parentref.json).
 * <p>
 * J2: the sharing page's right search finds a member below the loaded levels and focuses it, empty text is refused;
 * a dimension without a root member offers nothing to share under.
 * <p>
 * J2 sharing page: the share resync that the page starts off the request (BatchProcessHelper.handleAsync) is in the store written back.
 */
class J02SharingTest {
    @Test
    void j02TheSearchArrowsStepThroughTheHitsAndStopAtBothEnds() throws Exception {
        // "r30" finds R3003, R3044, R3066; the parameters as J02DimensionTest opens the page
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:opType=\"new\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "click:vectorap1", "search:searchapleft=r30", "click:vectorap", "click:vectorap1", "click:vectorap1", "click:vectorap1");
        // vectorap1, pressed before any search, brings the enter-text tip. After "r30" the three
        // hits are cached in lrowlist and the focus is set to 0.
        assertTrue(out.contains("showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
        assertTrue(out.contains("pageCache.put: lrowlist = [" + J01Data.id("bcm_accountmembertree", "R3003") + ","
                + J01Data.id("bcm_accountmembertree", "R3044") + "," + J01Data.id("bcm_accountmembertree", "R3066") + "]\npageCache.put: lfocus = 0\n"), out);
        // With the focus at 0, vectorap is refused with the first-item tip. vectorap1 then moves
        // the focus 0 → 1, and the next vectorap1 moves it to 2.
        assertTrue(out.contains("showTipNotification: 当前选中的是第一条内容。\npageCache.put: lfocus = 1\n"), out);
        assertTrue(out.contains("pageCache.put: lfocus = 2\n"), out);
        // A third vectorap1 at focus 2 has no hit left, so the last-item tip ends the run.
        assertTrue(out.endsWith("showTipNotification: 当前选中的是最后一条内容。\n"), out);
    }

    @Test
    void j02AMemberIsNotSharedWhenNotShareableBelowItselfUnderATargetHoldingItOrTwice() throws Exception {
        // the sharing page as the test above opens it; left rows: Account, BS, PL, CF, Rate; BS and R1003 expanded: Account, BS, R1003, Cash, AR,
        // R1038, PL, CF, Rate; j01/parentref.json: an account's parent a reference, as the host's metadata types it (its number read through it)
        String data = J01Data.copyWithExtra("/j01/parentref.json");
        long pl = J01Data.id("bcm_accountmembertree", "PL");
        long bs = J01Data.id("bcm_accountmembertree", "BS");
        // With rows 1 and 2 expanded, row 3 is Cash, row 6 is PL and row 7 is CF. The script makes
        // four attempts. Cash under PL is refused as not shared. PL under R2002, which lies below
        // PL, is refused as a loop. CF under Account is refused because Account already has CF. CF
        // under BS is accepted and then sent with go a second time before add saves.
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "expand:treeentryentity=1", "expand:treeentryentity=2",
                "select:treeentryentity=3", "nodeclick:treeright=" + pl, "click:btngo", "select:treeentryentity=6", "expand:treeright=" + pl,
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "R2002"), "click:btngo", "select:treeentryentity=7",
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "Account"), "click:btngo", "nodeclick:treeright=" + bs, "click:btngo", "click:btngo",
                "click:bar_add");
        // Cash is stored as not shared (4); PL is not shared below its own R2002
        assertTrue(out.contains("showTipNotification: 存储类型“不共享”的成员不能被共享。\n"), out);
        assertTrue(out.contains("showTipNotification: 存在相互共享或循环共享,不可共享成为下级成员。\n"), out);
        assertTrue(out.contains("showTipNotification: 在目标节点下已经存在相同编码的成员，不能共享。\n"), out);
        // The duplicate tip comes from the second go on the same pair, and add afterwards still
        // saves the one pending share.
        assertTrue(out.endsWith("showTipNotification: 不能重复共享。\nshowSuccessNotification: 操作成功。\n"), out);
        // CF stands once under BS, as a share (3), and so do its three children under it
        JSONArray accounts = J01Data.store(data).getJSONArray("bcm_accountmembertree");
        // The count is 1 + 3 = 4 across the whole account table, so a second share of CF would
        // raise it.
        assertEquals(4, accounts.stream().map(JSONObject.class::cast).filter(m -> "3".equals(m.getString("storagetype"))).count());
        // The longnumber runs through BS, which places the saved share under BS and not under
        // Account.
        assertTrue(accounts.toString().contains("\"longnumber\":\"Account!BS!CF\""), out);
    }

    @Test
    void j02AShareNeedsAMemberATargetThatIsNoShareAndMembersOfOneParent() throws Exception {
        // the page as the test above opens it, its right tree focused on the root; left rows after BS and R1003 expanded: Account, BS, R1003, Cash, AR, R1038, PL, CF, Rate;
        // j01/sharedar.json: AR shared (8851) under R1038
        String data = J01Data.copyWithExtra("/j01/parentref.json", "/j01/sharedar.json");
        // The first go has nothing picked. Row 7 is CF, aimed at 8851, which is itself a share, so
        // it is refused. Rows 5 and 7, R1038 under BS and CF under Account, have different parents
        // and are refused as a batch.
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "click:btngo", "expand:treeentryentity=1", "expand:treeentryentity=2",
                "select:treeentryentity=7", "expand:treeright=" + J01Data.id("bcm_accountmembertree", "BS"),
                "expand:treeright=" + J01Data.id("bcm_accountmembertree", "R1038"), "nodeclick:treeright=8851", "click:btngo",
                "select:treeentryentity=5,7", "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "PL"), "click:btngo");
        assertTrue(out.contains("showTipNotification: 请选择需要共享的维度成员。\n"), out);
        assertTrue(out.contains("showTipNotification: 共享节点下级不允许新增共享。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 批量共享仅支持同一父级下的成员进行操作。\n"), out);
        // The single share counted is the one sharedar.json brings, so none of the three refused
        // attempts wrote a share.
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_accountmembertree").stream().map(JSONObject.class::cast)
                .filter(m -> "3".equals(m.getString("storagetype"))).count());
    }

    @Test
    void j02NothingIsSharedBelowAMemberThatIsNeverShared() throws Exception {
        // the page as the test above opens it; left rows: Account, BS, PL, CF, ...; CF (3) picked, the right tree's Cash (never shared, 4) focused
        String data = J01Data.copyWithExtra("/j01/parentref.json");
        // Row 3 is CF in the left tree as first loaded. BS and R1003 are expanded on the right
        // only so that Cash becomes clickable as the target.
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "select:treeentryentity=3",
                "expand:treeright=" + J01Data.id("bcm_accountmembertree", "BS"), "expand:treeright=" + J01Data.id("bcm_accountmembertree", "R1003"),
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "Cash"), "click:btngo", "click:bar_add");
        assertTrue(out.contains("showTipNotification: 存储类型为不共享，不可新增共享成员。\n"), out);
        // nothing waits to be saved
        assertTrue(out.endsWith("showTipNotification: 当前没有未保存数据。\n"), out);
    }

    @Test
    void theRightSearchOpensTheFoundMembersParents() throws Exception {
        // The empty right search is refused first. "r3044" is then searched and the right tree is
        // dumped.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:opType=\"new\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "search:searchapright=", "search:searchapright=r3044", "tree:treeright");
        assertTrue(out.contains("showTipNotification: 请输入编码或名称后按回车键。\n"), out);
        long r3044 = J01Data.id("bcm_accountmembertree", "R3044");
        assertTrue(out.contains("pageCache.put: rightFocusNodeId = " + r3044 + "\n"), out);
        // lastIndexOf takes the latest dump, so earlier dumps of the unexpanded tree cannot
        // satisfy the check. CF appearing in it shows that R3044's parent was opened.
        String tree = out.substring(out.lastIndexOf("tree: treeright"));
        assertTrue(tree.contains(J01Data.id("bcm_accountmembertree", "CF") + " CF ") && tree.contains(r3044 + " R3044 ") && tree.endsWith("focus=" + r3044 + "\n"), tree);
    }

    @Test
    void aDimensionWithoutARootOffersNothingToShareUnder() throws Exception {
        // j01/emptydim.json: a user-defined dimension with no member
        String out = Launcher.run(J01Data.copyWithExtra("/j01/emptydim.json"), "form", "bcm_sharinglist", NewSharingTree.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"", "param:dimensionId=\"9601\"", "param:memberentity=\"bcm_userdefinedmembertree\"",
                "param:dimensionname=\"自定义1\"", "param:dimensionnumber=\"Custom1\"");
        // Dimension 9601 has no member, so the page stops on the missing-root tip as soon as it
        // opens.
        assertTrue(out.endsWith("showTipNotification: 缺少根节点进行新增共享。\n"), out);
    }

    @Test
    void theSharedMembersChildrenAreSharedBelowTheShare() throws Exception {
        // the accounts' parents held as bare ids (the root's parent 0, no record); CF (3, children R3003, R3044, R3066) shared under PL
        String data = J01Data.copyWithExtra();
        // Java's common pool kept busy by other work until the run has ended (with a parallelism of 1 CompletableFuture takes a thread of its own
        // and this cannot hold it back): work handed to that pool, which the run does not wait for, would be missing from the store written back
        int busy = ForkJoinPool.getCommonPoolParallelism();
        // The latch counts each blocker as it starts, so the run begins only once every
        // common-pool worker is occupied.
        CountDownLatch started = new CountDownLatch(busy);
        AtomicBoolean ended = new AtomicBoolean();
        for (int i = 0; i < busy; i++) {
            ForkJoinPool.commonPool().execute(() -> {
                started.countDown();
                // Each blocker parks 100 ms at a time for at most 600 rounds, about 60 seconds,
                // and leaves as soon as ended is set.
                for (int n = 0; n < 600 && !ended.get(); n++) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
                }
            });
        }
        // If the pool cannot start every blocker within 10 seconds, the test fails before the page
        // runs.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "select:treeentryentity=3",
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "PL"), "click:btngo", "click:bar_add");
        // Set right after the run returns, this releases the blockers within one 100 ms park.
        ended.set(true);
        assertTrue(out.endsWith("showSuccessNotification: 操作成功。\n"), out);
        JSONObject cf = null;
        JSONObject r3044 = null;
        // Both rows are found by storagetype "3" plus number, so the original CF and R3044 rows,
        // which are not shares, are skipped.
        for (Object o : J01Data.store(data).getJSONArray("bcm_accountmembertree")) {
            JSONObject row = (JSONObject) o;
            if ("3".equals(row.getString("storagetype")) && "CF".equals(row.getString("number"))) {
                cf = row;
            } else if ("3".equals(row.getString("storagetype")) && "R3044".equals(row.getString("number"))) {
                r3044 = row;
            }
        }
        assertTrue(cf != null && r3044 != null, out);
        // The R3044 share must hang under the CF share, not under the original CF. This shows that
        // the children were shared below the share itself.
        assertEquals(cf.getLongValue("id"), r3044.getJSONObject("parent").getLongValue("id"));
        // copyfrom points back to the original R3044, which tells the share apart from its source.
        assertEquals(J01Data.id("bcm_accountmembertree", "R3044"), r3044.getJSONObject("copyfrom").getLongValue("id"));
    }
}

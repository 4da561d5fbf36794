/*
 * Checks the edit lock on rule 2001 around saving and closing the editor. save opens the editor on
 * the common rule with nodeId 4001, renames it and saves, then appends optional steps such as
 * "close". Each test reads the bos_datalock rows from the store afterward.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J15: the rule editor's edit lock (BizRuleEditPlugin.invokeSaveAction / pageRelease). */
class J15BizRuleLockTest {

    /**
     * With no extra steps the editor is still open when the run ends, so a lock taken on save
     * stays in place.
     */
    static String save(Path data, String... close) {
        String[] args = {"form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001",
                "param:iscommon=true", "param:nodeId=\"4001\"", "set:name=Renamed", "item:bar_save"};
        // copyOf pads the array with nulls, and the arraycopy below fills those slots with the
        // extra steps.
        String[] all = java.util.Arrays.copyOf(args, args.length + close.length);
        System.arraycopy(close, 0, all, args.length, close.length);
        return Launcher.run(all);
    }

    /** R01 locked by user 2 (j13/bizlock-other.json): the user's save goes through but takes no lock, and closing the editor leaves user 2's lock. */
    @Test
    void anotherUsersLockSurvivesTheEditorsSaveAndClose() throws Exception {
        // The lock fixture puts R01's lock in user 2's name before the editor opens.
        Path data = J08Data.join("../j13/bizrule.json", "../j13/bizlock-other.json");
        String out = save(data, "close");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONArray locks = J08Data.read(data).getJSONArray("bos_datalock");
        // Exactly one lock remains, and it is still user 2's: the save added none for user 1 and
        // the close removed nothing.
        assertEquals(1, locks.size(), locks.toJSONString());
        assertEquals("2001/bcm_bizruleentity/2", locks.getJSONObject(0).getString("objectid") + "/" + locks.getJSONObject(0).getString("entitykey") + "/"
                + locks.getJSONObject(0).getString("userid"));
    }

    /** Unlocked, the save locks R01 for the user (kept while the editor stays open); saved again and closed, the lock is released. */
    @Test
    void ownLockTakenOnSaveIsReleasedOnClose() throws Exception {
        Path data = J13Data.copy("bizrule.json");
        String out = save(data);
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONArray locks = J08Data.read(data).getJSONArray("bos_datalock");
        assertEquals(1, locks.size(), locks.toJSONString());
        // Object 2001 is locked by user 1, the editor's user.
        assertEquals("2001/1", locks.getJSONObject(0).getString("objectid") + "/" + locks.getJSONObject(0).getString("userid"));
        // A second run on the same store, where the lock is already the user's own. Saving then
        // closing leaves no lock.
        out = save(data, "close");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        locks = J08Data.read(data).getJSONArray("bos_datalock");
        // A missing array counts the same as an empty one.
        assertTrue(locks == null || locks.isEmpty(), String.valueOf(locks));
    }
}

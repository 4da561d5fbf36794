/*
 * Types an unsaved ratio on the relation search, then picks another period and answers No to the
 * unsaved-data prompt. The test checks that the page restores the first period and keeps the typed
 * value.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: another period picked on the relation search over an unsaved ratio (page as J27DirectOver100Test.search; j26/february.json: M_M02). */
class J27UnsavedPeriodTest {

    @Test
    void pickingAnotherPeriodOverAnUnsavedRatioAsksAndCancelKeepsThePeriod() throws Exception {
        // The show steps run after the confirm answer, so they print the period and the entry as
        // they are once the cancel has been handled.
        String out = J27DirectOver100Test.search(J27DirectOver100Test.data("february.json"), "set:entryentity2.equvscale2[0]=0.6",
                "set:period=37", "confirm:propertyChangedTip=No", "show:period", "show:entryentity2");
        // Checks the order of steps: the prompt, then refillData cached as 1, then the period set
        // back to 36.
        assertTrue(out.contains("showConfirm: 有未保存的数据，是否继续操作 [propertyChangedTip]\npageCache.put: refillData = 1\nsetValue: period = 36\n"), out);
        // the period shown is January again, the ratio typed is still there, unsaved
        assertTrue(out.contains("show: period = bcm_periodmembertree{id=36, number=M_M01,"), out);
        // Searches only from the entry's dump onward, so a 0.6 printed elsewhere cannot satisfy
        // the check.
        assertTrue(out.substring(out.indexOf("show: entryentity2")).contains("equvscale2=0.6"), out);
    }
}

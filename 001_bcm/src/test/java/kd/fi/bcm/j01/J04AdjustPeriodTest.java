/*
 * Drives one period-page run through three actions on E01's January row, then checks both the
 * notifications and the single stored period record.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/**
 * J4 adjustment (entry) periods of an ordinary org (E01 under Entity, /j01/orgs.json): not opened while its data period is
 * closed; opening the data period opens them too; they close on their own, the data period staying open.
 */
class J04AdjustPeriodTest {
    /**
     * Builds the launcher arguments for the period page with model 7101, FY2026, MRpt and M_M01
     * fixed and the given org chosen, then appends the caller's steps in order.
     */
    private static String[] page(String data, long org, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:" + org));
        args.addAll(Arrays.asList(steps));
        return args.toArray(new String[0]);
    }

    @Test
    void adjustPeriodFollowsTheDataPeriodAndClosesOnItsOwn() throws Exception {
        String data = J01Data.copyWithExtra("/j01/orgs.json");
        // Row 0 is ticked before each action: opening the adjustment period first is refused while
        // the data period is closed, opening the data period then opens both, and closing the
        // adjustment period comes last.
        String out = Launcher.run(page(data, 9801L, "select:treeentryentity=0", "item:openadjustperiod", "select:treeentryentity=0",
                "item:opendataperiod", "select:treeentryentity=0", "item:closeadjustperiod"));
        assertTrue(out.contains("showTipNotification: 组织的数据期间已经关闭，不能单独打开分录期间,如需操作请先打开数据期间。\n"), out);
        // Opening the data period sets both statuses to A on the same row.
        assertTrue(out.contains("setValue: datastatus[0] = A\nsetValue: entrystatus[0] = A\n"), out);
        assertTrue(out.contains("showSuccessNotification: 关闭调整分录期间成功。\n"), out);
        JSONObject period = J01Data.store(data).getJSONArray("bcm_periodmanageentity").getJSONObject(0);
        assertEquals("E01", period.getString("orgnumber"));
        assertEquals("A", period.getString("datastatus"));
        // Closing the adjustment period leaves datastatus A and sets entrystatus to B.
        assertEquals("B", period.getString("entrystatus"));
    }
}

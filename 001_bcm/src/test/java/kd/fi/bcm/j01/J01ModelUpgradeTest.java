/*
 * Opens ModelUpgradeLogPlugin on upgrade 9001 of model 7101 with upgrade.json added and clicks
 * btn_re_start twice, first with nothing selected and then with status row 9972 selected in
 * billlistap. The stored status rows are then mapped by number to status so one joined assertion
 * checks all three items.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/** J1 upgrade log action: a restart asks for ticked items, then runs the ticked failed item again and leaves the other. */
class J01ModelUpgradeTest {
    @Test
    void j01ARestartRunsTheTickedFailedItemAgainAndLeavesTheOther() throws Exception {
        // j01/upgrade.json: the model's upgrade items dimension (done), template and chk (failed); the page as J01ModelPagesTest opens it
        String data = J01Data.copyWithExtra("/j01/upgrade.json");
        String out = Launcher.run(data, "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:upgradeid=9001", "set:enableyear=FY2026", "click:btn_re_start", "select:billlistap=bcm_upgradestatus:9972", "click:btn_re_start");
        assertTrue(out.contains("showTipNotification: 请勾选升级项。\n"), out);
        // After the restart btn_start stays hidden and btn_re_start shown.
        assertTrue(out.endsWith("setVisible: [btn_start] = false\nsetVisible: [btn_re_start] = true\n"), out);
        // toMap throws IllegalStateException if two status rows share a number, which would fail
        // the test.
        Map<String, Integer> status = J01Data.store(data).getJSONArray("bcm_upgradestatus").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(s -> s.getString("number"), s -> s.getIntValue("status")));
        // Dimension stays 1, template turns 1 and chk stays 0, so the selected row 9972 is
        // template's.
        assertEquals("1 1 0", status.get("dimension") + " " + status.get("template") + " " + status.get("chk"));
    }
}

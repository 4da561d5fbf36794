/*
 * Runs period-page actions on the rate org RatePreset and checks the notifications and the stored
 * period record. A helper fixes the model, year, scenario, period and org, and takes each action
 * on row 0.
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

/** J4: a data period opened then closed again; the adjustment period is not for rate schemes. */
class J04PeriodActionsTest {
    /**
     * Every action is preceded by ticking row 0, because the page acts only on a chosen row.
     */
    private static String[] page(String data, String... actions) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset")));
        for (String action : actions) {
            args.add("select:treeentryentity=0");
            args.add("item:" + action);
        }
        return args.toArray(new String[0]);
    }

    @Test
    void anOpenedDataPeriodIsClosedAgain() throws Exception {
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(page(data, "opendataperiod", "closedataperiod"));
        // The open notice must come before the close notice; indexOf gives -1 when a notice is
        // missing, so the next line checks that the open notice is there at all.
        assertTrue(out.indexOf("showSuccessNotification: 打开数据期间成功。") < out.indexOf("showSuccessNotification: 关闭数据期间成功。"), out);
        assertTrue(out.contains("showSuccessNotification: 打开数据期间成功。"), out);
        JSONObject rec = (JSONObject) J01Data.store(data).getJSONArray("bcm_periodmanageentity").get(0);
        assertEquals("RatePreset", rec.getString("orgnumber"));
        // After open then close, the single record for RatePreset ends with datastatus B.
        assertEquals("B", rec.getString("datastatus"));
    }

    @Test
    void aRateSchemeHasNoAdjustmentPeriod() throws Exception {
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(page(data, "openadjustperiod"));
        assertTrue(out.contains("showTipNotification: RatePreset 汇率组织不适用分录期间管理。"), out);
        // The refusal writes no period record, so the store has no bcm_periodmanageentity array.
        assertEquals(null, J01Data.store(data).getJSONArray("bcm_periodmanageentity"));
    }
}

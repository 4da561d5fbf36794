/*
 * Opens stored setting 6101 in its edit form under AdjSettingEditPlugin, applies one change and
 * confirms it. The tests check that a first entry row without its organisation or its
 * counter-organisation is refused by name and that the store keeps its row. The errors are shown
 * on the parent page.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin;
import kd.fi.bcm.j08.J08Data;

/** J13 AdjSettingEditPlugin: a stored setting's entry row without its organisations (j08/adjsetting.json, setting 6101). */
class J13AdjSettingOrgTest {

    /**
     * Every call reloads 6101 from the store and applies only the given set step before
     * btn_confirm, so the two refusals do not build on each other.
     */
    private static String save(Path data, String step) throws Exception {
        return Launcher.run("form", "bcm_adjsetting", AdjSettingEditPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=\"1\"",
                "param:templateid=\"6001\"", "param:templatenumber=AT01", "pk:6101", step, "item:btn_confirm");
    }

    /** Row 1's organisation cleared: refused naming it; its counter-organisation cleared: refused naming that. Nothing saved either time. */
    @Test
    void rowWithoutOrganisationOrCounterOrganisationRefused() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        String out = save(data, "set:entryentity.entity[0]=null");
        assertTrue(out.endsWith("parent.showErrorNotification: 请填写分录明细第1行“组织”字段。\n"), out);
        out = save(data, "set:entryentity.opcompany[0]=null");
        assertTrue(out.endsWith("parent.showErrorNotification: 请填写分录明细第1行“往来组织”字段。\n"), out);
        // The stored row still holds organisation 102 and counter-organisation 291, proving
        // neither refused confirm wrote anything.
        JSONObject row = J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals("102/291", row.getJSONObject("entity").getString("id") + "/" + row.getJSONObject("opcompany").getString("id"));
    }
}

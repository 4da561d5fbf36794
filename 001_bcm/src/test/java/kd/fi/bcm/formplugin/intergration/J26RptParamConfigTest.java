/*
 * Drives the ledger check parameter form through one switch-on-and-save run, then checks both the
 * transcript of UI calls and the stored setting rows. The copied data file is input and output at
 * once: the form run writes into it, and the test reads it back afterwards.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;


/** J26: the ledger status check parameter (CM018) of a model: switched on with its process selection, saved for that model only. */
class J26RptParamConfigTest {

    @Test
    void savesTheSwitchAndProcessSelectionOfTheModel() throws Exception {
        String data = J26Data.copy("j26-configsetting.json");
        String out = J26Data.form("bcm_checkledgersetting", RptParamConfigPlugin.class, data,
                "param:KEY_MODEL_ID=1", "field:checkreport=boolean", "set:checkreport=true", "set:processselection=IRpt", "click:btnsave");
        assertTrue(out.contains("setValue: number = CM018\n") && out.contains("setEnable: [processselection] = true\n"), out);
        assertTrue(out.endsWith("parent.showSuccessNotification: 保存成功\n"), out);
        JSONArray settings = J26Data.read(data).getJSONArray("bcm_configsetting");
        assertEquals("1", settings.getJSONObject(0).getString("config"), out);
        assertEquals("{\"processselection\":\"IRpt\"}", settings.getJSONObject(0).getString("json"));
        // Row 1 keeps config 0, so the save must leave alone every row that is not model 1's.
        assertEquals("0", settings.getJSONObject(1).getString("config"));
    }
}

package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J15: a common business rule opened from its list, renamed and saved. */
class J15BizRuleEditTest {

    @Test
    void savedRuleKeepsItsNewNameAndIsAllottedToTheProcessItWasOpenedFrom() throws Exception {
        Path data = J13Data.copy("bizrule.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001",
                "param:iscommon=true", "param:nodeId=\"4001\"", "set:name=Renamed", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONObject store = J13Data.read(data);
        assertEquals("Renamed", store.getJSONArray("bcm_bizruleentity").getJSONObject(0).getJSONObject("name").getString("_locale"));
        JSONObject allotted = store.getJSONArray("bcm_bizrulealloprocess").getJSONObject(0);
        assertEquals(2001L, allotted.getLongValue("bizrule"));
        assertEquals(4001L, allotted.getLongValue("member"));
        assertEquals(3001L, allotted.getLongValue("dimension"));
    }
}

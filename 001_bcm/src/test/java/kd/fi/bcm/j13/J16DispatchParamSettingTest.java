package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16: the parameters of a scheduled job, set in the form the scheduler opens with its initdata, saved and handed back. */
class J16DispatchParamSettingTest {

    @Test
    void parametersAreSavedAndTheirIdHandedBackToTheScheduler() throws Exception {
        Path data = J13Data.copy("model.json");
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1001}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree",
                "field:executeorder=boolean", "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean",
                "field:investref=boolean", "field:dynamictype=boolean", "field:name=locale", "set:name=Nightly", "set:dispatchtype=7", "click:btn_ok");
        Matcher returned = Pattern.compile("returnDataToParent: \\{dispatchtype=7, .*name=Nightly, .*dispatchparamid=(\\d+),").matcher(out);
        assertTrue(returned.find(), out);
        JSONObject saved = J13Data.read(data).getJSONArray("bcm_dspparamentity").getJSONObject(0);
        assertEquals(Long.parseLong(returned.group(1)), saved.getLongValue("id"));
        assertEquals(1001L, saved.getLongValue("model"));
    }
}

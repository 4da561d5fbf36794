package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J16 DispatchParamSettingPlugin, second wave: stored parameters 2701 of a job (j13/dspparam.json), opened for editing as the scheduler does. */
class J16DispatchParamR10bTest {

    /** The job's stored parameters are shown, changed and saved onto the same record, whose id is handed back. */
    @Test
    void editedParametersAreSavedOntoTheStoredRecord() throws Exception {
        Path data = J08Data.join("../j13/model.json", "../j13/dspparam.json");
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "status:EDIT", "param:initdata={\"model\":1001,\"dispatchparamid\":\"2701\",\"name\":\"Nightly\",\"dispatchtype\":\"7\"}",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree",
                "field:executeorder=boolean", "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean",
                "field:investref=boolean", "field:dynamictype=boolean", "field:name=locale", "set:investref=true", "click:btn_ok");
        assertTrue(out.contains("returnDataToParent: {dispatchtype=7, collectstatus=null, scenario=1201, name=Nightly, laststatus=null, remark=null, dispatchparamid=2701,"), out);
        // one record still: the merge-node copy it held and the investment relations ticked now, its organisations kept
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_dspparamentity").size());
        JSONObject saved = J08Data.read(data).getJSONArray("bcm_dspparamentity").getJSONObject(0);
        assertEquals("0,2 1501", saved.getString("mergeset") + " " + JSONObject.parseArray(saved.getString("entity")).getJSONObject(0).getString("id"));
    }
}

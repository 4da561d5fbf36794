/*
 * Runs the scheduled-job parameter form with its plug-in and checks both the trace and the saved
 * bcm_dspparamentity row. Both tests share one long argument list. The field: steps give each
 * field's base data entity or its boolean or locale kind. The set: steps fill in the name,
 * dispatch type 1, operation type 1 and the scenario, year and period ids 221, 231 and 241. The
 * first test saves the picked organisations with their scopes. The second switches the dispatch
 * type after picking and checks that nothing is saved.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16: the parameters of a scheduled job (bcm_dispatchparam). */
class J16DispatchParamOrganisationsTest {

    /**
     * entity: the organisation picker opens on the model's Entity dimension; the members picked there (C01 alone, G01 with its direct
     * children) are shown by name and scope and saved with the period-management job's parameters.
     */
    @Test
    void pickedOrganisationsAreShownAndSavedWithTheirScopes() throws Exception {
        // Uses the model store, and initdata opens the form on model 1.
        Path data = J08Data.model();
        // The closed:entity step returns two members from the picker: C01 (id 102, scope 10,
        // parent 101) and G01 (id 101, scope 30, parent 0). btn_ok then saves.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree", "field:executeorder=boolean", "field:reexecute=boolean",
                "field:mergenode=boolean", "field:mergestruct=boolean", "field:investref=boolean", "field:dynamictype=boolean",
                "field:name=locale", "set:name=Nightly", "set:dispatchtype=1", "set:optype=1", "set:scenario=221", "set:year=231", "set:period=241",
                "click:entity", "closed:entity=coll:[{\"a\":0,\"b\":0,\"number\":\"C01\",\"name\":\"Company\",\"id\":\"102\",\"scope\":\"10\",\"pid\":\"101\"},"
                        + "{\"a\":0,\"b\":0,\"number\":\"G01\",\"name\":\"Group\",\"id\":\"101\",\"scope\":\"30\",\"pid\":\"0\"}]", "click:btn_ok");
        // The picker is opened for entity on dimension 1 of model 1. The field text joins the
        // member names with a semicolon, with G01 shown alongside a label for its scope.
        assertTrue(out.contains("showForm: bcm_mulmemberf7base_tem {sign=entity, KEY_MODEL_ID=1, dimension=1}\nsetValue: entity = Company;\"Group\"的直接下级_含自己\n"), out);
        // OK returns the parameters to the parent form, starting with dispatchtype 1.
        assertTrue(out.contains("returnDataToParent: {dispatchtype=1, "), out);
        JSONObject saved = J08Data.read(data).getJSONArray("bcm_dspparamentity").getJSONObject(0);
        // The operation type and the scenario, year and period ids are saved as they were set.
        assertEquals("1/221/231/241", saved.getString("optype") + "/" + saved.getString("scenario") + "/" + saved.getString("year") + "/" + saved.getString("period"));
        // entity is saved as a JSON array string and parsed back here. The order, 102 then 101,
        // follows the order the picker returned.
        JSONArray entities = JSONArray.parseArray(saved.getString("entity"));
        assertEquals("102:10,101:30", entities.getJSONObject(0).getString("id") + ":" + entities.getJSONObject(0).getString("scope") + ","
                + entities.getJSONObject(1).getString("id") + ":" + entities.getJSONObject(1).getString("scope"));
    }

    /** dispatchtype: switched to smart merge (5) after organisations were picked, the page drops them and shows the merge node field instead; the save asks for an organisation there. */
    @Test
    void smartMergeDropsThePickedOrganisationsForAMergeNode() throws Exception {
        // Same set-up with one picked organisation, then set:dispatchtype=5 before btn_ok.
        Path data = J08Data.model();
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree", "field:executeorder=boolean",
                "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean", "field:investref=boolean", "field:dynamictype=boolean",
                "field:name=locale", "set:name=Nightly", "set:dispatchtype=1", "set:optype=1", "set:scenario=221", "set:year=231", "set:period=241",
                "click:entity", "closed:entity=coll:[{\"a\":0,\"b\":0,\"number\":\"C01\",\"name\":\"Company\",\"id\":\"102\",\"scope\":\"10\",\"pid\":\"101\"}]",
                "set:dispatchtype=5", "click:btn_ok");
        // Starts at the point where the picked organisations were cached, so the checks cover only
        // the switch and the save.
        String switched = out.substring(out.indexOf("pageCache.put: entity = [{"));
        // Switching to 5 clears the entity value and then its cache entry.
        assertTrue(switched.contains("setValue: entity = null\npageCache.put: entity = null\n"), switched);
        // mergeentity is made visible before entity is hidden.
        assertTrue(switched.contains("setVisible: [mergeentity] = true\nsetVisible: [entity] = false\n"), switched);
        // The save stops at a tip asking for an organisation.
        assertTrue(switched.endsWith("showTipNotification: 请选择组织。\n"), switched);
        // No parameter row was written, since the entity's key is absent from the store.
        assertTrue(!J08Data.read(data).containsKey("bcm_dspparamentity"), out);
    }
}

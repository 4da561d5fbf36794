/*
 * Tests the dispatch parameter form as the scheduler opens it, with initdata JSON. A new record is
 * saved and its id handed back, a stored record 2701 is edited in place, and each task type's
 * required value is enforced on OK. Results are read from the returnDataToParent line and the
 * bcm_dspparamentity rows.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J16: the parameters of a scheduled job, set in the form the scheduler opens with its initdata, saved and handed back. */
class J16DispatchParamSettingTest {

    @Test
    void parametersAreSavedAndTheirIdHandedBackToTheScheduler() throws Exception {
        Path data = J13Data.copy("model.json");
        // A name and type 7 are enough for this save to go through.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1001}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree",
                "field:executeorder=boolean", "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean",
                "field:investref=boolean", "field:dynamictype=boolean", "field:name=locale", "set:name=Nightly", "set:dispatchtype=7", "click:btn_ok");
        // The pattern captures the digits of dispatchparamid. The following comma makes sure the
        // whole number is taken.
        Matcher returned = Pattern.compile("returnDataToParent: \\{dispatchtype=7, .*name=Nightly, .*dispatchparamid=(\\d+),").matcher(out);
        assertTrue(returned.find(), out);
        JSONObject saved = J13Data.read(data).getJSONArray("bcm_dspparamentity").getJSONObject(0);
        // The id handed back equals the stored record's id, which ties the returned value to the
        // saved row.
        assertEquals(Long.parseLong(returned.group(1)), saved.getLongValue("id"));
        assertEquals(1001L, saved.getLongValue("model"));
    }

    // J16 DispatchParamSettingPlugin: stored parameters 2701 of a job (j13/dspparam.json), opened for editing as the scheduler does.
    /** The job's stored parameters are shown, changed and saved onto the same record, whose id is handed back. */
    @Test
    void editedParametersAreSavedOntoTheStoredRecord() throws Exception {
        Path data = J08Data.join("../j13/model.json", "../j13/dspparam.json");
        // status:EDIT together with dispatchparamid 2701 in initdata loads the stored record, and
        // only investref is changed before OK.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "status:EDIT", "param:initdata={\"model\":1001,\"dispatchparamid\":\"2701\",\"name\":\"Nightly\",\"dispatchtype\":\"7\"}",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree",
                "field:executeorder=boolean", "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean",
                "field:investref=boolean", "field:dynamictype=boolean", "field:name=locale", "set:investref=true", "click:btn_ok");
        // Scenario 1201 is not set by any step, so it comes from the stored record.
        assertTrue(out.contains("returnDataToParent: {dispatchtype=7, collectstatus=null, scenario=1201, name=Nightly, laststatus=null, remark=null, dispatchparamid=2701,"), out);
        // one record still: the merge-node copy it held and the investment relations ticked now, its organisations kept
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_dspparamentity").size());
        JSONObject saved = J08Data.read(data).getJSONArray("bcm_dspparamentity").getJSONObject(0);
        // The stored mergeset "0,2" and the first organisation id 1501 are joined by a space.
        // entity is stored as JSON text and is parsed to read the id.
        assertEquals("0,2 1501", saved.getString("mergeset") + " " + JSONObject.parseArray(saved.getString("entity")).getJSONObject(0).getString("id"));
    }

    // J16 DispatchParamSettingPlugin: the OK button's refusals per task type (beforeSave).
    /**
     * No name; then no task type; rule calculation (4) with its organisation but no process; data integration (2) with no scheme; period
     * management (1) with no option; shareholding recalculation (10) with neither content ticked: each OK click refused with its own tip,
     * nothing handed back.
     */
    @Test
    void okRefusedUntilEachTypesRequiredValueIsGiven() throws Exception {
        Path data = J08Data.model();
        // The steps click OK with nothing set, then after naming. Next comes type 4, with
        // scenario, year and period and organisation C01 (id 102) from the entity picker. Then
        // types 2, 1 and 10, with OK after each. Earlier values stay set, so each later click
        // fails only on its own type's missing value.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree", "field:executeorder=boolean",
                "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean", "field:investref=boolean", "field:dynamictype=boolean",
                "field:staticstock=boolean", "field:dynamicstock=boolean", "field:name=locale",
                "click:btn_ok", "set:name=Nightly", "click:btn_ok",
                "set:dispatchtype=4", "set:scenario=221", "set:year=231", "set:period=241",
                "click:entity", "closed:entity=coll:[{\"a\":0,\"b\":0,\"number\":\"C01\",\"name\":\"Company\",\"id\":\"102\",\"scope\":\"10\",\"pid\":\"101\"}]",
                "click:btn_ok", "set:dispatchtype=2", "click:btn_ok", "set:dispatchtype=1", "click:btn_ok", "set:dispatchtype=10", "click:btn_ok");
        // Only the tip lines are kept, joined by '|', so six clicks must give exactly these six
        // tips in order.
        String tips = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("showTipNotification: ")).collect(java.util.stream.Collectors.joining("|"));
        assertEquals("showTipNotification: 请输入名称。|showTipNotification: 请选择操作类型。|showTipNotification: 请选择过程。|showTipNotification: 请选择集成方案。"
                + "|showTipNotification: 请选择操作选项。|showTipNotification: 至少选择一项持重算内容。", tips, out);
        // No returnDataToParent means every click was refused.
        assertFalse(out.contains("returnDataToParent"), out);
    }
}

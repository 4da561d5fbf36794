package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J16 DispatchParamSettingPlugin: the OK button's refusals per task type (beforeSave), round 12 second wave. */
class J16DispatchParamRefusalsR12bTest {

    /**
     * No name; then no task type; rule calculation (4) with its organisation but no process; data integration (2) with no scheme; period
     * management (1) with no option; shareholding recalculation (10) with neither content ticked: each OK click refused with its own tip,
     * nothing handed back.
     */
    @Test
    void okRefusedUntilEachTypesRequiredValueIsGiven() throws Exception {
        Path data = J08Data.model();
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree", "field:executeorder=boolean",
                "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean", "field:investref=boolean", "field:dynamictype=boolean",
                "field:staticstock=boolean", "field:dynamicstock=boolean", "field:name=locale",
                "click:btn_ok", "set:name=Nightly", "click:btn_ok",
                "set:dispatchtype=4", "set:scenario=221", "set:year=231", "set:period=241",
                "click:entity", "closed:entity=coll:[{\"a\":0,\"b\":0,\"number\":\"C01\",\"name\":\"Company\",\"id\":\"102\",\"scope\":\"10\",\"pid\":\"101\"}]",
                "click:btn_ok", "set:dispatchtype=2", "click:btn_ok", "set:dispatchtype=1", "click:btn_ok", "set:dispatchtype=10", "click:btn_ok");
        String tips = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("showTipNotification: ")).collect(java.util.stream.Collectors.joining("|"));
        assertEquals("showTipNotification: 请输入名称。|showTipNotification: 请选择操作类型。|showTipNotification: 请选择过程。|showTipNotification: 请选择集成方案。"
                + "|showTipNotification: 请选择操作选项。|showTipNotification: 至少选择一项持重算内容。", tips, out);
        assertFalse(out.contains("returnDataToParent"), out);
    }
}

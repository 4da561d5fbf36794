package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/** J11: a stored inner-trade template reopened in the designer (round 11). */
class J11InnerTradeTemplateR11Test {

    /**
     * btn_refresh on the stored template IT01 with an unsaved explanation asks first; Yes reads the template again from the store, so the
     * explanation page then opens on the stored (empty) explanation.
     */
    @Test
    void refreshDropsTheUnsavedExplanation() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        String out = Launcher.run("form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"", "item:btn_refresh", "confirm:btn_refresh=Yes", "item:btn_explain");
        String asked = out.substring(out.indexOf("showConfirm: 数据已修改，刷新会丢失修改的内容，是否确认刷新？ [btn_refresh]\n"));
        assertTrue(asked.contains("\npageCache.put: is_modify = false\nshowForm: bcm_papertemplate {explain=isexplain, number=IT01, usage=null, name=null, "
                + "templatecatalog=51, description=rO0ABXQAAA==, "), asked);
    }
}

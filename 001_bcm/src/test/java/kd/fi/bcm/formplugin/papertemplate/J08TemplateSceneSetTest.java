package kd.fi.bcm.formplugin.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J8: the scenario-set dialog of paper templates (bcm_templatemutiscenceset), as AdjustPaperTemplatePlugin opens it. */
class J08TemplateSceneSetTest {

    private static String open(String... steps) {
        String[] args = new String[3 + steps.length];
        args[0] = "form";
        args[1] = "bcm_templatemutiscenceset";
        args[2] = TemplateMutiScenceSetPlugin.class.getName();
        System.arraycopy(steps, 0, args, 3, steps.length);
        return Launcher.run(args);
    }

    @Test
    void confirmHandsTheOpenerTheSerializedSceneSet() {
        String out = open("param:model=7", "click:btn_confirm");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 7"), out);
        String line = out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim();
        // the opener reads the returned data back with deSerializedBytes
        Map<String, Object> scene = ObjectSerialUtil.deSerializedBytes(line);
        assertEquals("", scene.get("name"));
        assertEquals(Collections.emptyList(), scene.get("items"));
    }

    @Test
    void reopenedWithItsSceneSetItShowsOneRowPerItem() {
        List<Map<String, Object>> items = Collections.singletonList(MapInitHelper.ofMap("id", 11L, "scope", "10", "isexcept", "1"));
        String out = open("param:model=7", "param:selecteditems=" + ObjectSerialUtil.toByteSerialized(items));
        assertTrue(out.contains("setValue: scenario[0] = 11\nsetValue: scope[0] = 10\nsetValue: isexcept[0] = 1\n"), out);
    }

    @Test
    void theSameScenarioScopeAndKindTwiceIsRefused() {
        Map<String, Object> item = MapInitHelper.ofMap("id", 221L, "scope", "10", "isexcept", "0");
        String out = open("param:model=1", "param:selecteditems=" + ObjectSerialUtil.toByteSerialized(java.util.Arrays.asList(item, item)),
                "click:btn_confirm");
        assertTrue(out.endsWith("showErrorNotification: 多情景配置重复，请检查配置。\n"), out);
    }
}

/*
 * Opens the paper template scenario-set dialog with its plug-in, passing selected items serialized
 * with ObjectSerialUtil and reading returned data back the same way. The tests check the rows
 * shown for given items, what confirm hands back, and which sets confirm refuses.
 */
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

    /**
     * Puts the form id and plug-in class ahead of the steps, which keep their order.
     */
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
        // With no items, confirm hands back an empty name and an empty list.
        String out = open("param:model=7", "click:btn_confirm");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 7"), out);
        // Takes everything after the prefix to the end of the output.
        String line = out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim();
        // the opener reads the returned data back with deSerializedBytes
        Map<String, Object> scene = ObjectSerialUtil.deSerializedBytes(line);
        assertEquals("", scene.get("name"));
        assertEquals(Collections.emptyList(), scene.get("items"));
    }

    @Test
    void reopenedWithItsSceneSetItShowsOneRowPerItem() {
        // One item becomes row 0 with scenario 11, scope 10 and isexcept 1.
        List<Map<String, Object>> items = Collections.singletonList(MapInitHelper.ofMap("id", 11L, "scope", "10", "isexcept", "1"));
        String out = open("param:model=7", "param:selecteditems=" + ObjectSerialUtil.toByteSerialized(items));
        assertTrue(out.contains("setValue: scenario[0] = 11\nsetValue: scope[0] = 10\nsetValue: isexcept[0] = 1\n"), out);
    }

    @Test
    void theSameScenarioScopeAndKindTwiceIsRefused() {
        Map<String, Object> item = MapInitHelper.ofMap("id", 221L, "scope", "10", "isexcept", "0");
        // The same map twice gives two identical rows.
        String out = open("param:model=1", "param:selecteditems=" + ObjectSerialUtil.toByteSerialized(java.util.Arrays.asList(item, item)),
                "click:btn_confirm");
        assertTrue(out.endsWith("showErrorNotification: 多情景配置重复，请检查配置。\n"), out);
    }

    private static String withModel(String items) throws Exception {
        // The same path on every call, overwritten each time from the resource.
        java.nio.file.Path data = java.nio.file.Paths.get("target", "j08", "scene-model.json");
        java.nio.file.Files.createDirectories(data.getParent());
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/test/resources/j08/model.json"), data,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The entry's scenario field is declared as a bcm_scenemembertree field.
        return open("data:" + data, "param:model=1", "field:entryentity.scenario=bcm_scenemembertree", "param:selecteditems=" + items,
                "click:btn_confirm");
    }

    @Test
    void anApplicableScenarioIsHandedBackAndAnOnlyExcludedOneRefused() throws Exception {
        String out = withModel(ObjectSerialUtil.toByteSerialized(Collections.singletonList(MapInitHelper.ofMap("id", 221L, "scope", "10", "isexcept", "0"))));
        // 20 is the length of "returnDataToParent: ".
        Map<String, Object> scene = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        // Scenario 221 included (isexcept 0) resolves, and the name contains Actual.
        assertTrue(scene.get("name").toString().contains("Actual"), scene.toString());
        assertEquals(221L, ((List<Map<String, Object>>) scene.get("items")).get(0).get("id"));
        // The same scenario only excluded (isexcept 1) leaves nothing after resolution, so confirm
        // throws.
        out = withModel(ObjectSerialUtil.toByteSerialized(Collections.singletonList(MapInitHelper.ofMap("id", 221L, "scope", "10", "isexcept", "1"))));
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 情景解析后为空，请检查配置。\n"), out);
    }
}

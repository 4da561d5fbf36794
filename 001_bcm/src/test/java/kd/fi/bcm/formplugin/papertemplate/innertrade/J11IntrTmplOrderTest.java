/*
 * Runs the inner-trade template order form against a copy of the fixture and then reads that file
 * back, because the form writes the sequences into it. Each row stands for a template group and is
 * keyed sign_<id>. Both tests compare the resulting sequence of every template, so all versions of
 * one group must come out with the same number.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J11: the order of the inner-trade templates, one row per template group, saved as sequences 1..n. */
class J11IntrTmplOrderTest {

    @Test
    void groupsAreListedInTheirOrderAndSavedAsConsecutiveSequences() throws Exception {
        Path data = Paths.get("target", "j08", "introrder.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/introrder.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // field:model=bcm_model declares model as a reference to bcm_model; clicking btnok saves
        // the order as listed and returns true to the parent.
        String out = Launcher.run("form", "bcm_intrtmplorder", IntrTmplOrderPlugin.class.getName(), "data:" + data, "app:bcm",
                "field:model=bcm_model", "param:KEY_MODEL_ID=1", "click:btnok");
        // group 602 (T01, two versions) has sequence 5, group 601 (T02) sequence 9
        assertTrue(out.contains("setValue: sign_62 = T01 | Loans\nsetValue: sign_61 = T02 | Sales\n"), out);
        assertTrue(out.contains("returnDataToParent: true"), out);
        Map<Long, Integer> sequences = new TreeMap<>();
        // The file is read again after the run because the save writes into it; a TreeMap sorts by
        // id so the string comparison does not depend on file order.
        JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_papertemplate")
                .forEach(o -> sequences.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getInteger("sequence")));
        // Rows are listed with T01's group first, so ids 62 and 63, which share that group, both
        // get 1, and T02 (61) gets 2: sequences are renumbered 1..n by row, whatever values they
        // held before.
        assertEquals("{61=2, 62=1, 63=1}", sequences.toString());
    }

    /* J11: the order of the inner-trade templates changed by dragging. */
    /** drop: T02 (group 61) dragged onto T01 takes its place; leaving asks whether to save the changed order, and Yes saves T02's group first. */
    @Test
    void draggedOrderIsSavedWhenLeavingIsAnsweredYes() throws Exception {
        Path data = Paths.get("target", "j08", "introrder-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/introrder.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The drop event carries the dragged sign and then the target sign; btncancel finds the
        // order changed and asks exit_save, and answering Yes saves it.
        String out = Launcher.run("form", "bcm_intrtmplorder", IntrTmplOrderPlugin.class.getName(), "data:" + data, "app:bcm",
                "field:model=bcm_model", "param:KEY_MODEL_ID=1", "custom:panel=drop,[\"sign_62\",\"sign_61\"]", "click:btncancel", "confirm:exit_save=Yes");
        assertTrue(out.contains("showConfirm: 对账模板顺序发生了变化，是否进行保存？ [exit_save]\n"), out);
        assertTrue(out.contains("returnDataToParent: true"), out);
        Map<Long, Integer> sequences = new TreeMap<>();
        JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_papertemplate")
                .forEach(o -> sequences.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getInteger("sequence")));
        // After the drop T02's group (61) is first and gets 1, while both versions of T01 (62, 63)
        // move to 2.
        assertEquals("{61=1, 62=2, 63=2}", sequences.toString());
    }
}

/*
 * Replays adding two activities to template 5001, focusing the second and moving it up, then
 * saves. The saved activities are read back as sequence and name pairs.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16 TaskTemplateConfigPlugin btn_up on template 5001 (j13/tasktemplate.json). */
class J16TaskTemplateMoveTest {

    /** Collect then Check added; Check clicked and moved up: the save numbers Check 1, Collect 2. */
    @Test
    void focusedActivityMovedUpIsSavedFirst() throws Exception {
        Path data = J13Data.copy("tasktemplate.json");
        // Step order matters: the field step comes before the first add, and each add is followed
        // by its name; cellclick row 1 is the second row, Check, counting from 0.
        Launcher.run("form", "bcm_tasktemplateconfig", "kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin", "data:" + data,
                "param:KEY_MODEL_ID=1001", "param:taskTemplateId=5001", "field:actname=locale", "click:btn_addnew", "set:actname=Collect",
                "click:btn_addnew", "set:actname=Check", "cellclick:entryentity_act=entryentity_actname,1", "click:btn_up", "item:btn_save");
        // The pairs are sorted as text before joining, so the result doesn't depend on the order
        // in which rows are stored.
        assertEquals("1 Check,2 Collect", J13Data.read(data).getJSONArray("bcm_tasktplactivity").stream().map(JSONObject.class::cast)
                .map(a -> a.getIntValue("sequence") + " " + a.getJSONObject("name").getString("_locale")).sorted().collect(Collectors.joining(",")));
    }
}

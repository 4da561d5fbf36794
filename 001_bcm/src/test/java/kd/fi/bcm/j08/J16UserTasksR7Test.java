package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin;

/** J16: task template activities (round 7). */
class J16UserTasksR7Test {

    /**
     * A report activity given the operation "report submit" (4) and then another type (formula, 6): the type's handler resets the
     * operation on the page, and that reset (the plug-in's own value change) reaches the activity, which is saved without it.
     */
    @Test
    void activityGivenAnotherTypeIsSavedWithoutItsFormerOperation() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        String out = Launcher.run("form", "bcm_tasktemplateconfig", TaskTemplateConfigPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1001",
                "param:taskTemplateId=5001", "click:btn_addnew", "field:actname=locale", "set:actname=Collect", "set:relevantop=4", "set:acttype=6", "item:btn_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject activity = J08Data.read(data).getJSONArray("bcm_tasktplactivity").getJSONObject(0);
        assertEquals("6/0", activity.getString("type") + "/" + activity.getString("relevantop"));
    }
}

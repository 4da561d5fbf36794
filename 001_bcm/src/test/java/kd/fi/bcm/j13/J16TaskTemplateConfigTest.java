/*
 * Opens the task template configuration form on a copied tasktemplate store, for model 1001 and
 * template 5001, and replays scripted steps. A new activity is saved first without a name, which
 * must be refused and write nothing, then with one, which must store it under the template.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16: the activities of a task template that is not enabled yet. */
class J16TaskTemplateConfigTest {

    private static String open(Path data, String... steps) {
        // Six fixed launcher arguments open the form; the caller's steps are appended after them
        // in the given order.
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_tasktemplateconfig", "kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin", "data:" + data,
                "param:KEY_MODEL_ID=1001", "param:taskTemplateId=5001"}, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return Launcher.run(args);
    }

    @Test
    void anActivityIsSavedWithItsNameAndRefusedWithout() throws Exception {
        Path data = J13Data.copy("tasktemplate.json");
        String out = open(data, "click:btn_addnew", "item:btn_save");
        assertTrue(out.contains("showTipNotification: 第 1 行请录入“名称”。"), out);
        // The refused save must not even create the activity table in the file.
        assertFalse(J13Data.read(data).containsKey("bcm_tasktplactivity"));

        // This run opens the same file again; the field step makes actname a locale field, which
        // is why the stored name is an object read through its _locale entry.
        out = open(data, "click:btn_addnew", "field:actname=locale", "set:actname=Collect", "item:btn_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONObject activity = J13Data.read(data).getJSONArray("bcm_tasktplactivity").getJSONObject(0);
        // The saved activity points back to template 5001, the id passed when opening.
        assertEquals(5001L, activity.getLongValue("tasktemplate"));
        assertEquals("Collect", activity.getJSONObject("name").getString("_locale"));
    }
}

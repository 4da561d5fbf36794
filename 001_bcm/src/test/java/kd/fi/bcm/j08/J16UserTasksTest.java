/*
 * Covers three task-side pages. The first is the user task tree opened for org 102 with data-set
 * parameters. The second is the user task list's rows for a task and for a task record. The third
 * is the activity page's handling of type, report template and order. tree fixes nine arguments
 * and appends the steps: the tree form and plug-in, the data path, the app, model 1, org 102 named
 * C01, and an initial show type of 3. The list tests read computed row fields from the trace. The
 * activity tests save through TaskTemplateConfigPlugin, then read the store or run a second
 * session on it.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin;
import kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin;
import kd.fi.bcm.formplugin.taskmanage.UserTaskTreePlugin;

/** J16: a task template's activities reordered; an org's task tree (bcm_usertasktree, as TaskReportHelper opens it) and the user task list's rows at a report activity. */
class J16UserTasksTest {

    /**
     * Same pattern of fixed prefix plus steps. The 9 is both the prefix size added to the array
     * length and the offset the steps are copied to.
     */
    private static String tree(Path data, String... steps) {
        String[] args = new String[9 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_usertasktree", UserTaskTreePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:orgId=102", "param:orgName=C01", "init:showtype=\"3\""}, 0, args, 0, 9);
        System.arraycopy(steps, 0, args, 9, steps.length);
        return Launcher.run(args);
    }

    /**
     * With scenario, year and period given, the tree focuses user task info 9201 and hides
     * combofield_ct. As a cycle table it focuses 0 and shows the field. Without a period it
     * focuses 0.
     */
    @Test
    void treeFocusesTheOrgsTaskOfTheDataSetAndDropsItOnCycleTables() throws Exception {
        Path data = J08Data.model("usertask.json");
        // Gives all three data-set ids: 221, 231 and 241.
        String out = tree(data, "param:Scenario=221", "param:Year=231", "param:Period=241");
        // The trace must end with the focus id put into the page cache, followed by
        // combofield_ct's visibility and value.
        assertTrue(out.endsWith("pageCache.put: KEY_FOCUS_USERTASKINFO_ID = 9201\nsetVisible: [combofield_ct] = false\nsetValue: combofield_ct = true\n"), out);
        // The added isCycletable flag drops the focus to 0 and shows combofield_ct instead.
        out = tree(data, "param:Scenario=221", "param:Year=231", "param:Period=241", "param:isCycletable=true");
        assertTrue(out.endsWith("pageCache.put: KEY_FOCUS_USERTASKINFO_ID = 0\nsetVisible: [combofield_ct] = true\nsetValue: combofield_ct = true\n"), out);
        // no period: nothing to show
        assertTrue(tree(data, "param:Scenario=221", "param:Year=231").contains("pageCache.put: KEY_FOCUS_USERTASKINFO_ID = 0\n"));
    }

    /** UserTaskListProvider: a task at a report activity shows the activity's status and the org's report progress. */
    @Test
    void userTaskAtAReportActivityShowsItsReportProgress() throws Exception {
        // Uses the model store with usertask.json added.
        Path data = J08Data.model("usertask.json");
        // The list@ step prints billlistap's row with the named fields. The printed row also has
        // computed columns such as taskname, progressbar, showstatus and the report counts.
        String out = Launcher.run("form", "bcm_usertasklist", UserTaskListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "select:billlistap=bcm_usertask:9101", "list@billlistap:taskrecord.id,member,dimensiontype,activity,status,finishnum,totalnum");
        // Task 9101, at activity 5101 with status 1, shows no progress yet, with reportcomplete 20
        // and reportcommit 0.
        assertTrue(out.contains(", dimensiontype=bcm_entitymembertree, activity=5101, status=1, finishnum=0, totalnum=1, taskname=Month end, progressbar=0,"
                + " showstatus=Prepare reports：进行中, activityname=Prepare reports, reportcomplete=20, reportcommit=0}\n"), out);
    }

    /** TaskRecordListProvider: a task record row shows its task template's name and the share of its user tasks finished (one of two: step 10 of 20). */
    @Test
    void taskRecordShowsItsTemplateAndTheFinishedShare() throws Exception {
        // Adds usertask-finished.json to the same model data before listing task record 9001.
        String out = Launcher.run("form", "bcm_usertasklist", UserTaskListPlugin.class.getName(), "data:" + J08Data.model("usertask.json", "usertask-finished.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "select:billlistap_record=bcm_taskrecord:9001", "list@billlistap_record:number");
        // The record row gets the template name Month end and progressbar 10, and the trace must
        // end with it.
        assertTrue(out.endsWith("row: {id=9001, number=TR01, taskname=Month end, progressbar=10}\n"), out);
    }

    /** A new activity saved with the report template picked for it is read back by the save (type 8) and offers that template when picked again. */
    @Test
    void savedActivityIsReloadedWithItsTypeAndReportTemplate() throws Exception {
        // Argument prefix shared by both runs of this test.
        String config = "form bcm_tasktemplateconfig " + TaskTemplateConfigPlugin.class.getName() + " data:" + J08Data.join("tasktemplate.json")
                + " param:KEY_MODEL_ID=1001 param:taskTemplateId=5001 ";
        // The closed step returns template T01 (id 80, iscycletable false) from the report
        // template picker before the save.
        String out = Launcher.run((config + "click:btn_addnew field:actname=locale set:actname=Collect click:btn_reporttemplate"
                + " closed:btn_reporttemplate=[{\"id\":80,\"number\":\"T01\",\"iscycletable\":false}] item:btn_save").split(" "));
        // After the save success, the page sets the activity's fields again: actname Collect, a
        // null description and acttype 8.
        assertTrue(out.substring(out.indexOf("保存成功。")).contains("setValue: actname = Collect\nsetValue: description = null\nsetValue: acttype = 8\n"), out);
        // The reload leaves the page marked unmodified.
        assertTrue(out.endsWith("pageCache.put: is_modify = false\n"), out);
        // A new session selects the saved activity's row and opens the picker again.
        out = Launcher.run((config + "row:entryentity_act=0 click:btn_reporttemplate").split(" "));
        // The picker now receives T01 in rows and opens with iscycletable false.
        assertTrue(out.endsWith("showForm: bcm_tasktpl_acttplf7 {readonly=false, iscycletable=false, KEY_MODEL_ID=1001, rows=[T01], pagememberids=[]}\n"), out);
    }

    /** Activities of a task template (bcm_tasktemplateconfig) are saved in their order; a moved one changes places, the first can't go up. */
    @Test
    void activitiesKeepTheOrderTheyAreMovedTo() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        String config = "form bcm_tasktemplateconfig " + TaskTemplateConfigPlugin.class.getName() + " data:" + data + " param:KEY_MODEL_ID=1001 param:taskTemplateId=5001 ";
        // The first session saves Collect and then Check.
        Launcher.run((config + "click:btn_addnew field:actname=locale set:actname=Collect click:btn_addnew set:actname=Check item:btn_save").split(" "));
        // The second session moves Check (row 1) up and saves. It then tries to move the new first
        // row up, which must be refused with a tip.
        String out = Launcher.run((config + "row:entryentity_act=1 click:btn_up item:btn_save row:entryentity_act=0 click:btn_up").split(" "));
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        assertTrue(out.endsWith("showTipNotification: 该行已经是第一行，不能上移。\n"), out);
        // Each saved activity becomes name=sequence, sorted by name. Check=1 and Collect=2 show
        // that the swap was stored.
        assertTrue(J08Data.read(data).getJSONArray("bcm_tasktplactivity").stream().map(com.alibaba.fastjson.JSONObject.class::cast)
                .map(a -> a.getJSONObject("name").getString("_locale") + "=" + a.getIntValue("sequence")).sorted()
                .collect(java.util.stream.Collectors.joining(",")).equals("Check=1,Collect=2"), out);
    }

    // J16: task template activities.
    /**
     * A report activity given the operation "report submit" (4) and then another type (formula, 6): the type's handler resets the
     * operation on the page, and that reset (the plug-in's own value change) reaches the activity, which is saved without it.
     */
    @Test
    void activityGivenAnotherTypeIsSavedWithoutItsFormerOperation() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        // Sets relevantop 4 and only then acttype 6 on a new activity before the save. The order
        // matters, because the type change is what resets the operation.
        String out = Launcher.run("form", "bcm_tasktemplateconfig", TaskTemplateConfigPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1001",
                "param:taskTemplateId=5001", "click:btn_addnew", "field:actname=locale", "set:actname=Collect", "set:relevantop=4", "set:acttype=6", "item:btn_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject activity = J08Data.read(data).getJSONArray("bcm_tasktplactivity").getJSONObject(0);
        // The saved activity has type 6 and relevantop 0, not 4.
        assertEquals("6/0", activity.getString("type") + "/" + activity.getString("relevantop"));
    }
}

/*
 * Collects single-scenario checks of several task-management pages and the intelligent-schedule
 * task. Each runs through the launcher and is judged from its printed output, the stored data or
 * the app cache. The user task list tests share a helper that joins two data files; the others
 * open their own form or task with their own files.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.j08.J08Data;

/**
 * J16: a user task's link opens its work items beside the list, a record's card its tasks; a task template's basic information edited from its
 * activities page; a scheduled job's template list; an intelligent-schedule plan's environment check; an org's task tree shown by name.
 */
class J16TaskTest {

    /** The user task list on j13/usertasklist.json with j13/usertask.json: task 9101 of record TR01 at activity 9301, task 9102 of record TR02. */
    private static String userTasks(String... steps) throws Exception {
        // Five fixed arguments come first (the form kind, form id, plugin, joined data and model
        // id), and the caller's steps follow.
        String[] args = new String[5 + steps.length];
        // J08Data.join merges the usertasklist and usertask files, named by relative ../j13 paths,
        // into one data argument.
        System.arraycopy(new String[] {"form", "bcm_usertasklist", "kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin", "data:" + J08Data.join(
                "../j13/usertasklist.json", "../j13/usertask.json"), "param:KEY_MODEL_ID=1001"}, 0, args, 0, 5);
        System.arraycopy(steps, 0, args, 5, steps.length);
        return Launcher.run(args);
    }

    /** Task 9101's link slides in bcm_usertaskinfolist with the task and its activity. */
    @Test
    void userTaskLinkSlidesInItsWorkItemsWithTheTaskAndItsActivity() throws Exception {
        // The hyperlink step clicks member.name on user task 9101 in billlistap.
        String out = userTasks("hyperlink:billlistap=member.name,bcm_usertask:9101");
        // endsWith makes the slide-in the page's last two actions: the form is set to slide from
        // the right, then shown.
        assertTrue(out.endsWith("client.addAction: setSlideBillFormId {formId=bcm_usertaskinfolist, direction=right, offsetInAllDC={right=10}}\n"
                + "client.addAction: showSlideBill {formId=bcm_usertaskinfolist}\n"), out);
        // The page hands its parameters through the app cache under the key TaskCommonHelper
        // gives, not through form parameters, so the test reads the cached JSON back.
        Map<?, ?> handed = JacksonUtils.fromJson(AppCacheServiceHelper.getString(TaskCommonHelper.getUsertaskListParamKey()), Map.class);
        // 9101 is the clicked task, 9301 its activity in the data, and 1001 the model id passed at
        // opening.
        assertEquals("9101/9301/1001", handed.get("usertaskId") + "/" + handed.get("activityId") + "/" + handed.get("KEY_MODEL_ID"));
    }

    /** Both records' tasks are listed until TR02's card is clicked: then TR02's task only. */
    @Test
    void recordCardClickedListsThatRecordsTasks() throws Exception {
        // The list step prints these columns for each row once the selection is made.
        String fields = "list@billlistap:taskrecord.id,member.name";
        // With no card clicked, task 9101 of record 9001, TR01, is listed.
        assertTrue(userTasks("select:billlistap=bcm_usertask:9101", fields).contains("row: {id=9101, taskrecord.id=9001,"));
        // Selecting record 9002 and clicking its card narrows the task list before task 9102 is
        // selected.
        String out = userTasks("select:billlistap_record=bcm_taskrecord:9002", "click:billlistap_record_card", "select:billlistap=bcm_usertask:9102", fields);
        // The absence of id=9101 anywhere in the output shows TR01's task was left out.
        assertTrue(out.contains("row: {id=9102, taskrecord.id=9002, member.name=Head office,") && !out.contains("id=9101"), out);
    }

    /** Template TT01 (j13/tasktemplate.json): basic information opens bcm_tasktemplate; once it saved, the page tells so and keeps the activity not saved yet. */
    @Test
    void basicInformationSavedKeepsTheActivitiesBeingEdited() throws Exception {
        Path data = J13Data.copy("tasktemplate.json");
        // The activity is added and named before basic information opens; the closed step returns
        // 5001 as the opened form's result, and show prints the activity grid last.
        String out = Launcher.run("form", "bcm_tasktemplateconfig", "kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin", "data:" + data,
                "param:KEY_MODEL_ID=1001", "param:taskTemplateId=5001", "click:btn_addnew", "field:actname=locale", "set:actname=Collect",
                "item:btn_baseinfo", "closed:btn_baseinfo=5001", "show:entryentity_act");
        // The basic information form opens with only the model id as its parameter.
        assertTrue(out.contains("showForm: bcm_tasktemplate {KEY_MODEL_ID=1001}\n"), out);
        // Only output after the save notice is checked, so the asserts see the page as the
        // callback left it.
        String after = out.substring(out.indexOf("showSuccessNotification: 保存成功。\n"));
        // Collect is set back into row 0, and the grid printed last still holds it, so the unsaved
        // activity survived the callback.
        assertTrue(after.contains("setValue: entryentity_actname[0] = Collect\n") && after.endsWith("entryentity_actname=Collect}]\n"), out);
    }

    /** The scheduled job's template list offers the model's templates but those of type MSN (2). */
    @Test
    void scheduledJobsTemplateListLeavesOutMsnTemplates() throws Exception {
        // The initial data passes model 1001; the two field steps name the entity each field
        // refers to, so that f7 can open the template picker.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + J13Data.copy("model.json"),
                "app:bcm", "param:initdata={\"model\":1001}", "field:model=bcm_model", "field:template=bcm_templateentity", "f7:template");
        // The picker's filter keeps model 1001 and excludes template type 2.
        assertTrue(out.endsWith("f7: template bcm_templateentity {} [] [model = 1001 and (templatetype != 2)]\n"), out);
    }

    /** The scheduler's plan 8001 (j13/intelschedule.json) named with an environment check class that is no CustomizeCheck does not run: nothing logged. */
    @Test
    void intelligentPlanWithAForeignCheckClassDoesNotRun() throws Exception {
        Path data = J13Data.copy("intelschedule.json");
        String out = Launcher.run("task", "kd.fi.bcm.task.IntelligentScheduleTask", "data:" + data, "intelligentSchedulePlanId=8001",
                "customizeCheck=java.lang.String");
        // The task still ends normally: the plan is skipped, not failed with an exception.
        assertTrue(out.endsWith("task: done\n"), out);
        // The log table is absent altogether, not just empty, so the plan wrote nothing.
        assertTrue(J13Data.read(data).getJSONArray("bcm_intelschedule_log") == null, out);
    }

    /** C01's task tree (j08/usertask.json, as J16UserTasksTest opens it) shown by name only instead of number and name keeps its focused task. */
    @Test
    void taskTreeShownByNameKeepsItsFocusedTask() throws Exception {
        // Init sets showtype to 3 before the page opens; the tree is printed once, then again
        // after showtype is set to 1.
        String out = Launcher.run("form", "bcm_usertasktree", "kd.fi.bcm.formplugin.taskmanage.UserTaskTreePlugin", "data:" + J08Data.model("usertask.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "param:orgId=102", "param:orgName=C01", "init:showtype=\"3\"", "param:Scenario=221", "param:Year=231",
                "param:Period=241", "tree:treeview", "set:showtype=1", "tree:treeview");
        // With showtype 3, the node shows its status, template number TT01 and names, with task
        // 9201 focused.
        assertTrue(out.contains("tree: treeview [0 root [9201 [进行中] TT01 Month end Prepare reports]] focus=9201\n"), out);
        // After the switch to 1, TT01 is dropped and focus stays on 9201; endsWith makes this the
        // last tree printed.
        assertTrue(out.endsWith("tree: treeview [0 root [9201 [进行中] Month end Prepare reports]] focus=9201\n"), out);
    }
}

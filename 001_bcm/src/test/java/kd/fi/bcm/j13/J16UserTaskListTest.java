/*
 * Opens the user task list form on copied or joined data and reads its two lists through list
 * steps: task records in billlistap_record and user tasks in billlistap. The printed rows carry
 * the columns the data providers add, such as taskname, progressbar and showstatus. One test
 * removes the model permissions and expects the record to disappear.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J16: the user's task records and, of a record, its user tasks, with the columns the lists' data providers add. */
class J16UserTaskListTest {

    private static String open(Path data, String... steps) {
        // Five fixed arguments open the form for model 1001; the steps follow in the order given.
        String[] args = new String[5 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_usertasklist", "kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin",
                "data:" + data, "param:KEY_MODEL_ID=1001"}, 0, args, 0, 5);
        System.arraycopy(steps, 0, args, 5, steps.length);
        return Launcher.run(args);
    }

    @Test
    void recordsAndUserTasksShowTheirRows() throws Exception {
        Path data = J13Data.copy("usertasklist.json");
        // Only number and status are asked for; taskname and progressbar appear because the
        // provider adds them.
        String out = open(data, "select:billlistap_record=bcm_taskrecord:9001", "list@billlistap_record:number,status");
        // Record TR01 starts with status 1 and progress 0.
        assertTrue(out.contains("row: {id=9001, number=TR01, status=1, taskname=Month end, progressbar=0}"), out);

        // This second run lists the user tasks of the same copied file, with the member's id and
        // name resolved.
        out = open(data, "select:billlistap=bcm_usertask:9101", "list@billlistap:taskrecord.id,member.id,member.name,activity,status,finishnum,totalnum");
        assertTrue(out.contains("member.name=Head office"), out);
        // A task with no progress shows the not-started status after its task name.
        assertTrue(out.contains("taskname=Month end, progressbar=0, showstatus=未开始}"), out);
    }

    @Test
    void aRecordWithoutAPermittedUserTaskIsHidden() throws Exception {
        Path data = J13Data.copy("usertasklist.json");
        JSONObject records = J13Data.read(data);
        // Without bcm_modelperm, no user task is permitted, so record 9001 has nothing the user
        // may see.
        records.remove("bcm_modelperm");
        Files.write(data, records.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = open(data, "select:billlistap_record=bcm_taskrecord:9001", "list@billlistap_record:number,status");
        // Neither a row nor an exception may appear: the record is hidden quietly, not refused
        // with an error.
        assertFalse(out.contains("row:") || out.contains("exception:"), out);
    }

    // J16: the user task list's data provider (UserTaskListProvider) on a finished user task.
    /** G01's user task (j13/usertask-done.json) is finished: it shows as finished at its activity, its progress full (step 20 of 20). */
    @Test
    void finishedUserTaskShowsFinishedWithFullProgress() throws Exception {
        // This run uses j08's usertask model with usertask-done layered on, and model id 1, not a
        // copied j13 file.
        String out = Launcher.run("form", "bcm_usertasklist", UserTaskListPlugin.class.getName(),
                "data:" + J08Data.model("usertask.json", "../j13/usertask-done.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "select:billlistap=bcm_usertask:9101", "list@billlistap:taskrecord.id,member,dimensiontype,activity,status,finishnum,totalnum");
        // Task 9101 is still in progress at Prepare reports, with progressbar 0, while its report
        // columns read 20 complete and 0 committed.
        assertTrue(out.contains("row: {id=9101, taskrecord.id=9001, member=Company A, dimensiontype=bcm_entitymembertree, activity=5101, status=1, finishnum=0, "
                + "totalnum=1, taskname=Month end, progressbar=0, showstatus=Prepare reports：进行中, activityname=Prepare reports, reportcomplete=20, reportcommit=0}\n"), out);
        // Task 9102 has status 2 and finishnum 1 of totalnum 1, and carries no report columns;
        // endsWith makes it the last row printed.
        assertTrue(out.endsWith("row: {id=9102, taskrecord.id=9001, member=Group HQ, dimensiontype=bcm_entitymembertree, activity=5101, status=2, finishnum=1, "
                + "totalnum=1, taskname=Month end, progressbar=20, showstatus=已完成, activityname=Prepare reports}\n"), out);
    }
}

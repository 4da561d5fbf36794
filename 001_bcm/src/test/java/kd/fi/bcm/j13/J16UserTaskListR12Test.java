package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J16: the user task list's data provider (UserTaskListProvider) on a finished user task, round 12. */
class J16UserTaskListR12Test {

    /** G01's user task (j13/usertask-done.json) is finished: it shows as finished at its activity, its progress full (step 20 of 20). */
    @Test
    void finishedUserTaskShowsFinishedWithFullProgress() throws Exception {
        String out = Launcher.run("form", "bcm_usertasklist", UserTaskListPlugin.class.getName(),
                "data:" + J08Data.model("usertask.json", "../j13/usertask-done.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "select:billlistap=bcm_usertask:9101", "list@billlistap:taskrecord.id,member,dimensiontype,activity,status,finishnum,totalnum");
        assertTrue(out.contains("row: {id=9101, taskrecord.id=9001, member=Company A, dimensiontype=bcm_entitymembertree, activity=5101, status=1, finishnum=0, "
                + "totalnum=1, taskname=Month end, progressbar=0, showstatus=Prepare reports：进行中, activityname=Prepare reports, reportcomplete=20, reportcommit=0}\n"), out);
        assertTrue(out.endsWith("row: {id=9102, taskrecord.id=9001, member=Group HQ, dimensiontype=bcm_entitymembertree, activity=5101, status=2, finishnum=1, "
                + "totalnum=1, taskname=Month end, progressbar=20, showstatus=已完成, activityname=Prepare reports}\n"), out);
    }
}

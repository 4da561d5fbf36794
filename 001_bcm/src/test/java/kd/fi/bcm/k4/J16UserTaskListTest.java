package kd.fi.bcm.k4;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J16: the user's task records and, of a record, its user tasks, with the columns the lists' data providers add. */
class J16UserTaskListTest {

    private static String open(String... steps) throws Exception {
        Path dir = Paths.get("target", "k4");
        Files.createDirectories(dir);
        Path data = Files.createTempFile(dir, "usertask", ".json");
        try (InputStream in = J16UserTaskListTest.class.getResourceAsStream("/k4/usertask.json")) {
            Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
        }
        String[] args = new String[5 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_usertasklist", "kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin",
                "data:" + data, "param:KEY_MODEL_ID=1001"}, 0, args, 0, 5);
        System.arraycopy(steps, 0, args, 5, steps.length);
        return Launcher.run(args);
    }

    @Disabled("waits for the stand-in's typed list rows (stubs request of k4, 16:45)")
    @Test
    void recordsAndUserTasksShowTheirRows() throws Exception {
        String out = open("select:billlistap_record=bcm_taskrecord:9001", "list@billlistap_record:number,status");
        assertTrue(out.contains("row: {id=9001, number=TR01, status=1, taskname=Month end, progressbar=0}"), out);

        out = open("select:billlistap=bcm_usertask:9101", "list@billlistap:taskrecord.id,member.id,member.name,activity,status,finishnum,totalnum");
        assertTrue(out.contains("member.name=Head office"), out);
        assertTrue(out.contains("taskname=Month end, progressbar=0, showstatus=未开始}"), out);
    }
}

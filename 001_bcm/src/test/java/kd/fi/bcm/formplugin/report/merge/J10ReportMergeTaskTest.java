/*
 * Runs the report merge task for group G01 with two hand-built report records and checks the
 * per-template progress and the final result. report builds a minimal record with just a nested
 * template id and a status code, and the context passes the records to the task serialized,
 * together with a copy of the merge fixture.
 */
package kd.fi.bcm.formplugin.report.merge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J10: the report merge task for group G01, FY2026 January, Actual. */
class J10ReportMergeTaskTest {

    /**
     * Builds a report record holding only a template object with an id, and a reportstatus code.
     */
    private static DynamicObject report(long templateId, String status) {
        DynamicObject template = new DynamicObject();
        template.set("id", templateId);
        DynamicObject report = new DynamicObject();
        report.set("template", template);
        report.set("reportstatus", status);
        return report;
    }

    @Test
    void completedReportsAreNotMergedAndMakeTheRunUnsuccessful() throws Exception {
        Path data = Paths.get("target", "j08", "merge.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/merge.json"), data, StandardCopyOption.REPLACE_EXISTING);
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(101L, "G01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        // T01 is complete ("C"); T02 is being compiled ("A") but not saved by dimension, so there is nothing to merge for it
        ctx.setReports(new DynamicObject[] {report(80L, "C"), report(81L, "A")});
        // The context is serialized into the task arguments, so the two records reach the task as
        // built here.
        String out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + data,
                "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx));
        // Each report gets one loop, and progress is the share of loops already done: 0 of 2 gives
        // 0 and 1 of 2 gives 50.
        assertTrue(out.contains("progress: 0 开始进行第 1 / 2 次循环，合并汇总模板 T01\nprogress: 50 开始进行第 2 / 2 次循环，合并汇总模板 T02\n"), out);
        // T01 is listed by number, successTmp stays empty because neither template merged, and the
        // run as a whole reports success false.
        assertTrue(out.contains("customdata: {number=[T01], successTmp=[], orgName=Group HQ, success=false, orgNumber=G01}"), out);
        assertTrue(out.endsWith("task: done\n"), out);
    }
}

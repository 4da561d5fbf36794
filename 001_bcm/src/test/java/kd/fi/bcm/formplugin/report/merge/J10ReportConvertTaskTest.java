/*
 * Runs the report conversion task for one organisation and checks its progress messages and its
 * final result. The execute context names model M01, org C01, year, period and scenario, carries
 * no reports and a conversion path from CNY to USD, and reaches the task serialized; the task also
 * runs on a copy of the merge fixture.
 */
package kd.fi.bcm.formplugin.report.merge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J10: the report conversion task for company C01 from CNY to USD (one organisation). */
class J10ReportConvertTaskTest {

    @Test
    void singleOrganisationRunsTheStandardConversion() throws Exception {
        Path data = Paths.get("target", "j08", "convert-task.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/merge.json"), data, StandardCopyOption.REPLACE_EXISTING);
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(102L, "C01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        ctx.setReports(new DynamicObject[0]);
        // The path lists currency pairs of id and number in conversion order, with the source CNY
        // first.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(263L, "CNY"), Pair.onePair(264L, "USD")));
        String out = Launcher.run("task", ReportConvertTask.class.getName(), "data:" + data,
                "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx), "onlyExecRules=false");
        // Progress starts at 0 with the standard conversion and reaches 50 at the
        // extended-dimension model conversion step.
        assertTrue(out.contains("progress: 0 组织 C01 开始执行标准折算\n"), out);
        assertTrue(out.contains("progress: 50 组织 C01 正在执行拓展维数据模型折算\n"), out);
        // The result for C01 must show success true with an empty msg, and it must directly
        // precede task: done.
        assertTrue(out.contains("customdata: {msg=, orgName=Company A, success=true, orgNumber=C01}\ntask: done\n"), out);
    }
}

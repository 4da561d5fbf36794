package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22 to J25), round 5: data files are j22r4/ records with j22r5/ additions (joined as J08Data.join does). */
class J22ActionsR5Test {

    /**
     * J23: the solution page locks a data cell whose entity is not effective in the page's period (ValidEntityControl, colour #FABF8F).
     * E01's change record (type BD001 of bcm_invchangetype) takes effect on 2020-01-01: effective in FY2026 M_M01, the cell stays open;
     * moved to 2027-01-01, E01 is not yet effective and the cell is locked.
     */
    @Test
    void aCellOfAnEntityNotEffectiveInThePeriodIsLocked() throws Exception {
        Path data = J08Data.join("../j22r4/analytics_solution_store.json", "../j22r5/valid_entity.json");
        String open = statusOfTheCell(data);
        assertTrue(open.endsWith("report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FFFFFF}, c=1}]]\n"), open);
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("2020-01-01", "2027-01-01").getBytes(StandardCharsets.UTF_8));
        String locked = statusOfTheCell(data);
        assertTrue(locked.endsWith("report.lockCell[[{cc=1, rc=1, r=1, c=1}]]\nclient.invokeControlMethod: report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FABF8F}, c=1}]]\n"), locked);
    }

    /** What the page sends for the data cell (1,1) once it has unlocked the data area, up to the sheet's name. */
    private static String statusOfTheCell(Path data) {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container").replaceAll("(?m)^.*setFListCell.*\n", "");
        String from = out.substring(out.indexOf("report.unlockCell[[{cc=1, rc=1, r=1, c=1}]]"));
        return from.substring(0, from.indexOf("client.invokeControlMethod: report.setSheetName"));
    }
}

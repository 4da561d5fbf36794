/*
 * Drives the adjustment catalog tree through Launcher with one catalog focused and the edit button
 * pressed. It also scripts the catalog dialog closing with catalog 71 and checks both the dialog's
 * parameters and the operation log the plugin writes. The log is read from ILogService.Local.LOGS.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.log.api.ILogService;
import kd.fi.bcm.formplugin.adjust.report.AdjReportCatalogPlugin;

/** J13: the entry catalog tree of adjustments (bcm_adjreportcatalog). */
class J13AdjustCatalogTest {

    /** btn_editcatalog: the catalog dialog opens on the focused catalog; when it hands the catalog back the maintenance is logged. */
    @Test
    void editedCatalogIsLoggedWithItsNumberAndName() throws Exception {
        Path data = J08Data.model("adjcatalog.json");
        // The closed step hands [71] back as the catalog dialog's result, and that result is what
        // triggers the log entry.
        String out = Launcher.run("form", "bcm_adjreportcatalog", AdjReportCatalogPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "focus:templatecatalog=71", "item:btn_editcatalog", "closed:bcm_templatecatalog=[71]");
        String shown = out.substring(out.indexOf("showForm: bcm_templatecatalog {"));
        // An edit opens on the focused node itself (id=71) and carries no parentid, unlike adding,
        // which passes the parent.
        assertTrue(shown.contains("catalogtype=3") && shown.contains("id=71") && !shown.contains("parentid"), out);
        // The failure message lists every recorded log as "opName:opDescription" so a missing
        // entry can be diagnosed.
        assertTrue(ILogService.Local.LOGS.stream().anyMatch(log -> "维护".equals(log.getOpName()) && log.getOpDescription().endsWith("AC1 Eliminations,维护成功")), ILogService.Local.LOGS.stream().map(l -> l.getOpName() + ":" + l.getOpDescription()).collect(java.util.stream.Collectors.toList()).toString());
    }
}

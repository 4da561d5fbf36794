/*
 * Checks background tasks whose only effect is on stored rows. Three clean tasks drop old rows
 * from the report list, my template list and data collection log. The adjustment org upgrade task
 * refills the storage org and merge org of adjustment rows. Rows are seeded through J29Store.save,
 * or loaded and blanked, before the task runs through the launcher. Results are then read back by
 * query.
 */
package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J36: background work whose result is SQL on the product's tables (the store's records). */
class J36StoreSqlTest {

    /**
     * Held as a long, so 30 * DAY (2,592,000,000 ms) stays a long product and does not overflow
     * the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static String numbers(String entity) {
        return QueryServiceHelper.query(entity, "number", null).stream().map(d -> d.getString("number")).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void theCleanTasksRemoveTheRowsOlderThanTheirKeepingTimeAndThoseWithoutATime() {
        Date now = new Date();
        for (String entity : new String[] {"bcm_reportlist", "bcm_mytemplatelist", "bcm_datacollectlog"}) {
            // Each entity keeps its time in a differently named field: createdate,
            // recordcreatetime or collecttime.
            String time = "bcm_reportlist".equals(entity) ? "createdate" : "bcm_mytemplatelist".equals(entity) ? "recordcreatetime" : "collecttime";
            // Every entity gets five rows, aged half a day, 2 days, 6 days and 30 days, plus one
            // with no time.
            save(entity, "number", "new", time, new Date(now.getTime() - DAY / 2));
            save(entity, "number", "old", time, new Date(now.getTime() - 2 * DAY));
            save(entity, "number", "week", time, new Date(now.getTime() - 6 * DAY));
            save(entity, "number", "month", time, new Date(now.getTime() - 30 * DAY));
            save(entity, "number", "none", time, null);
        }
        for (String task : new String[] {"reportlist.task.RptRecordListEntityCleanTask", "template.task.MyTemplateListCleanTask",
                "datacollet.DatacollectLogCleanTask"}) {
            // The trimmed output must be exactly "task: done", so any extra output fails the test.
            assertEquals("task: done", Launcher.run("task", "kd.fi.bcm.business." + task).trim());
        }
        // report list and my templates: a day; collection log: a week (rows without a time: report list and my templates only)
        assertEquals("[new]", numbers("bcm_reportlist"));
        assertEquals("[new]", numbers("bcm_mytemplatelist"));
        // With a week's keeping time, the 6-day row stays and only the 30-day row goes. The row
        // without a time is also kept here.
        assertEquals("[new, none, old, week]", numbers("bcm_datacollectlog"));
    }

    @Test
    void theAdjustmentOrgUpgradeFillsTheStorageOrgAndMergeOrgOfEachRowOfThePeriod() {
        // J34R: ADJ100's two rows of O1 in M_M01, here without their storage org (olaporg) and merge org
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // The olaporg of both of ADJ100's rows is blanked and saved, so the task has something to
        // fill.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "olaporg,merge", new QFilter("adjust", "=", 3470000000501L).toArray());
        for (DynamicObject row : rows) {
            row.set("olaporg", "");
        }
        SaveServiceHelper.save(rows);

        // The ids limit the task to one year, one scenario and period M_M01 of model
        // 3470000000001.
        String out = Launcher.run("task", "kd.fi.bcm.business.adjust.task.AdjustOlapOrgUpGradleTask", "modelId=3470000000001",
                "yearIds=[3470000000121]", "scenarioIds=[3470000000141]", "periodIds=[3470000000131]");
        assertTrue(out.contains("success=true"), out);
        // Both rows must come back with storage org O1 and merge id 3470000000101.
        assertEquals("[O1 3470000000101, O1 3470000000101]", QueryServiceHelper.query("bcm_rptadjustdata", "olaporg,merge",
                new QFilter("adjust", "=", 3470000000501L).toArray()).stream().map(d -> d.getString("olaporg") + " " + d.getLong("merge"))
                .collect(Collectors.toList()).toString());
    }
}

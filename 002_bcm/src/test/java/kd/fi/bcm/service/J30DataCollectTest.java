/*
 * Runs a data collection end to end. A copy of the report fixture gets the collection records, and
 * a prepared sheet is stored as template T01's data. The collection service then queues E1's run,
 * and the queued message is replayed through the MQ consumer. The assertions follow the run's
 * status from ready to done and check that the formula result lands both in a new CNY report and
 * in the cube. Every launcher call gets the same data file, so their reads and writes share that
 * store.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J30: DataCollectMsService.dataCollect as the host runs it: the service hands the orgs to the collection queue
 * (isOpenMQCal is on by default) and MQConsumerFacade collects each org's dispensed templates. Model M05 of the
 * j26/report.json fixture of 001_bcm (template T01 dispensed to E1), with j29/J30_collect.json added (E1's data period open).
 */
class J30DataCollectTest {

    @Test
    void theQueuedCollectionCalculatesTheTemplatesFormulasIntoANewReportAndTheCubeAndMarksTheRunDone() throws Exception {
        // Works on a copy under target so the 001_bcm fixture is never changed; REPLACE_EXISTING
        // resets the copy on each run.
        Path data = Paths.get("target/j29-data/J30_collect.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("../001_bcm/src/test/resources/j26/report.json"), data, StandardCopyOption.REPLACE_EXISTING);
        JSONObject store = J29Store.withRecords(data, "J30_collect");
        // the stored sheet: data cells of accounts A1 (B2) and A2 (B3), B3 holding a collection formula
        SpreadManager sm = new SpreadManager("Sheet1", null);
        // Turns rows 1 and 2 of column 1 (B2 and B3) into data cells and binds them to the Account
        // members A1 and A2, which are built from r.
        for (int r = 1; r <= 2; r++) {
            Cell cell = sm.getBook().getSheet(0).getCell(r, 1, true);
            cell.setMdDataDomain(true);
            cell.addDim2UserObject(new DimMember("A" + r, "A" + r, "A" + r, new Dimension("Account", "Account", "A")));
        }
        // Only B3 gets a formula: ROUND(2.345,2) gives 2.35, and times 2 that is the 4.70 checked
        // in the report and in the cube below.
        sm.getBook().getSheet(0).getCell(2, 1).setFormula("ROUND(2.345,2)*2");
        // The sheet is serialized into the first template entity's rptdata, and the store is
        // written back before any service reads the file.
        store.getJSONArray("bcm_templateentity").getJSONObject(0).put("rptdata", JsonSerializerUtil.toJson(sm));
        J29Store.write(data, store);

        // The org and template values are JSON arrays held as strings inside the outer JSON, which
        // is why the quotes are escaped twice.
        Launcher.run("service", "DataCollectMsService", "dataCollect",
                "{\"model\":\"M05\",\"fy\":\"FY2024\",\"period\":\"M_M01\",\"scenario\":\"MRpt\",\"org\":\"[\\\"E1\\\"]\",\"template\":\"[\\\"T01\\\"]\"}", "data:" + data);
        // E1's run is ready (5) and queued
        assertEquals("5", QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", null).getString("collectstatus"));
        // The newest message on the fi/bcm_datacollect queue is the one the call above sent; it is
        // handed to the consumer as text, together with the same data file.
        List<Object> queue = MQFactory.get().getMessages("fi", "bcm_datacollect");
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade",
                String.valueOf(queue.get(queue.size() - 1)), "data:" + data).trim());
        // After the consumer acks, the collection record has moved from 5 to 3.
        assertEquals("3", QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", null).getString("collectstatus"));
        // E1's report of T01 in its currency CNY, its sheet calculated
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "data", new QFilter("currency", "=", 77L).toArray());
        // The report's data is deserialized back into a spread manager so that B3's calculated
        // value (row 2, column 1) can be read.
        assertEquals("4.70", String.valueOf(JsonSerializerUtil.toSpreadManager(report.getString("data")).getBook().getSheet(0).getCell(2, 1).getValue()));
        // and the cube: EIRpt is stored as IRpt, A2's 3 replaced by the collected 4.70
        SQLBuilder sql = new SQLBuilder("M05");
        sql.addSelectField("Account", "Process");
        sql.addMeasures("FMONEY");
        sql.addFilter("Account", "A2");
        MDResultSet cells = OlapServiceHelper.queryData(sql);
        cells.next();
        assertEquals("IRpt 4.70", cells.getRow().getString("Process") + " " + cells.getRow().getString("FMONEY"));
    }
}

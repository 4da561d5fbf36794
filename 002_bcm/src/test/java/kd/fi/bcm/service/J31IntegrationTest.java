/*
 * Calls IntegrationMsService the way the integration platform's callback does. param wraps a
 * success flag, a failure message and the platform's execution record, loaded by id. service loads
 * the base fixtures and fetches the service from the factory. The tests then cover executeScheme
 * on a record in process, execute as SC1's copy callback with and without its push mapping, and
 * integrateCQ2EAS answering a pull in EAS numbers, checking the records and logs each run leaves.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31: IntegrationMsService execute / executeScheme as the integration platform calls them back with its execution
 * record (isc_data_copy_execution EXE001 of j29/J31_exec.json).
 */
class J31IntegrationTest {

    /**
     * Both fixture files go through getModelNumber before the factory lookup, so the returned
     * instance reads a store that already holds the model and the execution record.
     */
    static IntegrationMsService service() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J29Store.merged(null, "J34_invsheet", "J31_exec"));
        return (IntegrationMsService) kd.fi.bcm.ServiceFactoryImpl.getService("IntegrationMsService");
    }

    /**
     * msg is always copy failed; the second test gets it back as the exception message when
     * success is false.
     */
    static Map<String, Object> param(boolean success) {
        Map<String, Object> p = new HashMap<>();
        p.put("success", success);
        p.put("msg", "copy failed");
        // The data entry is the isc_data_copy_execution record loaded by id 3480000000401, from
        // which the service takes the run's parameters.
        p.put("data", BusinessDataServiceHelper.loadSingle(3480000000401L, "isc_data_copy_execution"));
        return p;
    }

    @Test
    void aSchemesRecordInProcessIsIntegratedAgainAndItsFailureLogged() {
        IntegrationMsService service = service();
        assertEquals("\"success\"", service.executeScheme(param(true)));
        // IS1 (GL to CM) of O1 ran synchronously: its GL services need the scheme's dimension mapping, which IS1 lacks,
        // so the record ends failed (4) with the run's log
        DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", null);
        // collectstatus 4 marks the record failed even though executeScheme answered success.
        assertEquals(4, rec.getInt("collectstatus"));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "org,scheme,error,collectorstate", null);
        // The expected line joins the org id, scheme id, collector state and error text; the error
        // ends by naming O1--IS1 as the pair for which no service was found.
        assertEquals("3480000000101 3480000000413 4 集成条数：0;;TraceId是[];没有找到服务: O1--IS1",
                log.getLong("org") + " " + log.getLong("scheme") + " " + log.getInt("collectorstate") + " " + log.getString("error"));
    }

    @Test
    void theCopyCallbackRestoresTheRunsParametersAndStopsAtTheSchemesMapping() {
        IntegrationMsService service = service();
        // the platform's failure is handed on as it came
        assertEquals("copy failed", assertThrows(KDBizException.class, () -> service.execute(param(false))).getMessage());
        // SC1 pushes to EAS (adapter 9): the record's parameters are restored, the scheme's converter reads its
        // report-item combination rows, which SC1 has none of; the record stays ready (1)
        assertEquals("采集时缺少有效的报表项目参数", assertThrows(KDBizException.class, () -> service.execute(param(true))).getMessage());
        assertEquals(1, QueryServiceHelper.queryOne("bcm_schemeexecuterec", "collectstatus", null).getInt("collectstatus"));
    }

    @Test
    void theCopyCallbackPushesTheMappedCubeValueAndMarksTheRunDone() {
        // SC1's mapping (j29/J31_push.json): report item RI01 <- account A1, data element ENDBAL, header members
        // G1/CNY/2024/1/MONTHLY/GROUPCOMMREPORT <- G1/CNY/FY2024/M_M01/MRpt/IRpt; the cube holds A1 250 and A2 40
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J29Store.merged(null, "J34_invsheet", "J31_exec", "J31_push"));
        IntegrationMsService service = (IntegrationMsService) kd.fi.bcm.ServiceFactoryImpl.getService("IntegrationMsService");
        JSONObject row = JSON.parseArray(service.execute(param(true))).getJSONObject(0);
        // The first row joins company, currency, report item, data element, year, period, period
        // type, source type and amount. The period type and source type come out as 3 and 6, and
        // the amount is A1's 250, the cube value mapped to RI01.
        assertEquals("G1 CNY RI01 ENDBAL 2024 1 3 6 250", String.join(" ", row.getString("fcompany"), row.getString("fcurrency"),
                row.getString("frptitem"), row.getString("fdataelement"), row.getString("fyear"), row.getString("fperiod"),
                row.getString("fperiodtype"), row.getString("frptsrctype"), row.getString("famount")));
        // the run's record is done (3)
        assertEquals(3, QueryServiceHelper.queryOne("bcm_schemeexecuterec", "collectstatus", null).getInt("collectstatus"));
    }

    @Test
    void anEasPullOfTheConsolidationReportAnswersTheMappedValuesDividedByItsRate() {
        // EAS asks by its own numbers (scheme SC1, 2024/1 monthly, company G1); SC1's mapping of j29/J31_push.json
        String ask = "{\"scheme\":\"SC1\",\"periodType\":\"MONTHLY\",\"year\":\"2024\",\"period\":\"1\",\"companyNumbers\":[\"G1\"],"
                + "\"rptType\":[\"GROUPCOMMREPORT\"]%s}";
        String data = J29Store.merged(null, "J34_invsheet", "J31_exec", "J31_push");
        // The first call passes the merged data file; the second passes none and reads the store
        // this call loaded.
        JSONObject row = JSON.parseArray(Launcher.run("service", "IntegrationMsService", "integrateCQ2EAS", String.format(ask, ""), data)).getJSONObject(0);
        assertEquals("G1 RI01 ENDBAL 250", String.join(" ", row.getString("fcompany"), row.getString("frptitem"), row.getString("fdataelement"),
                row.getString("famount")));
        // asked in thousands with two decimals: A1's 250 is divided by the rate
        row = JSON.parseArray(Launcher.run("service", "IntegrationMsService", "integrateCQ2EAS", String.format(ask, ",\"rate\":\"1000\""))).getJSONObject(0);
        // With rate 1000, A1's 250 / 1000 gives the string 0.25.
        assertEquals("0.25", row.getString("famount"));
    }
}

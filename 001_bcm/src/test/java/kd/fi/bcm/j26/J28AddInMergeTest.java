/*
 * Starts a merge of E1 through the add-in's requests and polls its progress until it ends. It then
 * checks the calculation status, the control status row and the completed progress records, and
 * starts a calculation. The e1Report helper loads the fixture and builds the report map; other
 * tests reuse it.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: merge and calculation requested from the add-in run to success on a consolidation fixture (j26/excel-m02.json + j26/csl.json). */
class J28AddInMergeTest {

    /** The add-in's licence checked on the fixture (j26/excel-m02.json + j26/csl.json); the report the add-in names: E1 of M02, MRpt FY2024 M_M01. */
    static Map<String, Object> e1Report() throws Exception {
        // The later requests carry no data argument, so they read the store this checkLicense run
        // loaded from a copy joining both files. Its output is not used.
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json", "j26/csl.json"));
        return J26ActionsTest.m02Report("E1");
    }

    @Test
    void mergeAndCalculationOfALeafEntityWithItsDefaultCurrencyRunToSuccess() throws Exception {
        // model M02: E1 a leaf in CNY, its FY2024 M_M01 of MRpt open, the scenario's currency change type, M_M01 no adjustment period
        Map<String, Object> report = e1Report();
        // the add-in asks the calculation status of E1 by ids (host-sized: Long)
        Map<String, Object> ids = new HashMap<>();
        // Each dimension is a list of one Long id. The answer keys the status by scenario, year
        // and period ids plus the entity number: 260_261_262_E1.
        ids.put("entity", Arrays.asList(201L));
        ids.put("scenario", Arrays.asList(260L));
        ids.put("year", Arrays.asList(261L));
        ids.put("period", Arrays.asList(262L));
        Map<String, Object> status = new HashMap<>();
        status.put("modelid", 3000000000002L);
        status.put("dimparams", ids);
        // Before the merge, E1 is not calculated.
        assertEquals("{\"260_261_262_E1\":false}", request("getCalculateStatus", status));
        JSONObject started = JSON.parseObject(request("mergeReport", report));
        // The message string is inserted as is, so it must be valid JSON on its own (a number) for
        // the traceId object to parse.
        String progress = "{\"traceId\":" + started.getString("message") + "}";
        // Polls at most 100 times, 100 ms apart (about ten seconds), while progress reads 1. Any
        // other value ends the loop at once, and the next assertion then checks it.
        for (int i = 0; i < 100 && "1".equals(request("getMergeProgress", JSON.parse(progress))); i++) {
            Thread.sleep(100);
        }
        // 5: success; E1 calculated in its default currency
        assertEquals("5", request("getMergeProgress", JSON.parse(progress)));
        // The merge also calculated E1, so its status now flips to true.
        assertEquals("{\"260_261_262_E1\":true}", request("getCalculateStatus", status));
        // The null filter returns every control row, so this asserts exactly one row: E1 in CNY
        // with status C.
        assertEquals("[bcm_mergecontrolstatus{orgnumber=E1, currencynumber=CNY, calculatestatus=C}]",
                QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber,currencynumber,calculatestatus", null).toString());
        // the calculation is accepted; its progress records (beside the merge's) end in success too
        assertEquals("{\"success\":true}", request("calculateReport", report));
        // (the calculation runs in the background: its record may not be written yet when the request answers)
        QFilter done = new QFilter("fstatus", "=", "5");
        // Waits until three progress records have fstatus 5, or about ten seconds pass. The loop
        // does not fail on its own; the count assertion after it does.
        for (int i = 0; i < 100 && QueryServiceHelper.query("bcm_mergeprogressentity", "id", done.toArray()).size() < 3; i++) {
            Thread.sleep(100);
        }
        // The count includes the merge's completed records as well as the calculation's.
        assertEquals(3, QueryServiceHelper.query("bcm_mergeprogressentity", "id", done.toArray()).size());
    }
}

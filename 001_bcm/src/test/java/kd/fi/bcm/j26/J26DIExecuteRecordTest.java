/*
 * Opens the execute detail report on execute 87, changes one header field, and checks the reaction
 * in the stored records and in the page cache output. Changing the period to 184 makes the plugin
 * write a new execute record for E1, which the page then caches. Changing the company to 181,
 * which scheme 32 is not assigned to, gives a tip, clears the field and caches a null execute id.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;

/**
 * J26: the execute detail report's period or company changed (j26/di.json: execute 87 of DI scheme 32 for E1 M_M01; j26/diperiod.json:
 * M_M02, scheme 32 maps every period; E2, not assigned).
 */
class J26DIExecuteRecordTest {

    @Test
    void aPeriodWithoutAnExecuteRecordGetsANewReadyOne() throws Exception {
        String data = J26Data.copy("j26/di.json", "j26/diperiod.json");
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data, "param:modelId=8", "param:schemeId=32",
                "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84", "param:periodNumber=\"M_M01\"",
                "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "set:period=184");
        // E1 of scheme 32 in FY2024 M_M02: a new record, check and collection ready (1), which the page now reads
        JSONObject created = J26Data.read(data).getJSONArray("bcm_isschemeexecuterec").getJSONObject(1);
        // The seven fields are joined with spaces so that one comparison covers org 81, scheme 32,
        // scenario 82, year 83, the new period 184 and both statuses 1.
        assertEquals("81 32 82 83 184 1 1", created.get("org") + " " + created.get("scheme") + " " + created.get("scenario") + " "
                + created.get("fy") + " " + created.get("period") + " " + created.get("checkstatus") + " " + created.get("collectstatus"));
        // The cached executeId must equal the id the store gave the new record, so the page works
        // on that record.
        assertTrue(out.contains("pageCache.put: executeId = " + created.get("id") + "\n"), out);
    }

    @Test
    void aCompanyNotAssignedToTheSchemeIsTippedAndCleared() throws Exception {
        // The tip, the cleared entity and the null executeId must be the last three output lines,
        // in that order.
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, J26Data.copy("j26/di.json", "j26/diperiod.json"),
                "param:modelId=8", "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84",
                "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "set:entity=181");
        // E2 holds no assignment of scheme 32: tipped, the company cleared and no execute record read
        assertTrue(out.endsWith("showTipNotification: Company 2未分配给当前方案。\nsetValue: entity = null\npageCache.put: executeId = null\n"), out);
    }
}

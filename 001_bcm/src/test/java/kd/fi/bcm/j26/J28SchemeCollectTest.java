/*
 * Starts collectISSchemeData for scheme 33 and company 202 of M02. It checks that one execute
 * record is written, carrying org, scheme, currency, scenario, year and period, with check and
 * collect status 1. The request names the currency by number (CNY), while the record stores its
 * id, 220.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/** J28: the add-in starts a scheme's collection for a company (j26/excel-m02.json model M02; j26/collect-jqscheme.json: scheme S02 of M02, JQ to NG). */
class J28SchemeCollectTest {

    @Test
    void collectingASchemeForACompanyWritesItsExecuteRecordReady() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/excel-m02.json", "../j26/collect-jqscheme.json"));
        assertEquals("{\"success\":true}", request("collectISSchemeData", "{\"modelId\":3000000000002,\"schemeIds\":[33],\"entityIds\":[202],"
                + "\"scenarioId\":260,\"yearId\":261,\"periodId\":262,\"currencyNumber\":\"CNY\"}"));
        // E3 with S02 in CNY for MRpt FY2024 M_M01, check and collect ready (1)
        assertEquals("[bcm_isschemeexecuterec{org=202, scheme=33, currency=220, scenario=260, fy=261, period=262, checkstatus=1, collectstatus=1}]",
                QueryServiceHelper.query("bcm_isschemeexecuterec", "org,scheme,currency,scenario,fy,period,checkstatus,collectstatus", null).toString());
    }
}

/*
 * Exercises the add-in's rate, share and conversion requests on M02. getRate and getEsp answer
 * bare values, while getRate1 and getEsp1 wrap them as success/data or success/message objects.
 * The second test runs currencyConvert for E1 and reads the converted report back from the cube.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;



import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/** J28: rates and shareholdings the add-in asks by formula, and conversion (j26/excel-m02.json + rate.json, cell-dimperm.json + rate-cube.json: M02's rate cells, a relation). */
class J28RatesTest {

    @Test
    void theRateIsReadFromThePresetEntitysCellAndTheShareFromTheRelation() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/excel-m02.json", "../j26/rate.json", "../j26/cell-dimperm.json", "../j26/rate-cube.json"));
        // USD into CNY: the cell of RatePreset / EndRate with the source currency on Process
        String rate = "{\"modelNumber\":\"M02\",\"sourceCurrency\":\"USD\",\"targetCurrency\":\"CNY\",\"rateType\":\"EndRate\",\"ratePreset\":\"RatePreset\","
                + "\"scenario\":\"MRpt\",\"year\":\"FY2024\",\"period\":\"M_M01\"}";
        // getRate answers the bare number read from the preset cell, here 7.1.
        assertEquals("7.1", request("getRate", rate));
        // The same request with AvgRate goes to getRate1. The member lookup fails, and the answer
        // comes back wrapped with success false and the error text instead of reaching the caller
        // as an exception.
        assertEquals("{\"message\":\"Member \\\"AvgRate\\\" not found\",\"success\":false}", request("getRate1", rate.replace("EndRate", "AvgRate")));
        // E1 holds 80% of E3 directly (confirmed share), 20% minority
        String esp = "{\"modelNumber\":\"M02\",\"relaType\":\"2\",\"valType\":\"2\",\"investCmp\":\"E1\",\"investeeCmp\":\"E3\",\"scenario\":\"MRpt\","
                + "\"year\":\"FY2024\",\"period\":\"M_M01\"}";
        // The wrapped form puts the confirmed direct share under data.
        assertEquals("{\"data\":0.8,\"success\":true}", request("getEsp1", esp));
        // valType 5 asks the minority side of the same relation: next to E1's 0.8, the bare answer
        // is 0.2.
        assertEquals("0.2", request("getEsp", esp.replace("\"valType\":\"2\"", "\"valType\":\"5\"")));
    }

    @Test
    void aReportIsConvertedIntoTheTargetCurrencyAtTheAccountsRate() throws Exception {
        // j26/convert.json: M02 with ChangeType, A1 an asset at the average rate, CNY -> USD 0.14 in the rate table, E1's report A1 = 10
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J08Data.join("../j26/excel-m02.json",
                "../j26/rate.json", "../j26/csl.json", "../j26/cell-dimperm.json", "../j26/rate-cube.json", "../j26/convert.json"));
        // This run answers with an empty list. E1's source and target currencies are passed both
        // by id (220, 221) and by number (CNY, USD).
        assertEquals("[]", request("currencyConvert", "{\"ModelId\":3000000000002,\"ModelNumber\":\"M02\",\"YearMemberId\":261,\"YearMemberNumber\":\"FY2024\","
                + "\"PeriodMemberId\":262,\"PeriodMemberNumber\":\"M_M01\",\"ScenarioMemberId\":260,\"ScenarioMemberNumber\":\"MRpt\",\"EntityInfo\":[{\"EntityMemberId\":201,"
                + "\"EntityMemberNumber\":\"E1\",\"CurrentCurrencyId\":220,\"CurrentCurrencyNumber\":\"CNY\",\"TargetCurrencyId\":221,\"TargetCurrencyNumber\":\"USD\"}]}"));
        SQLBuilder sql = new SQLBuilder("M02");
        sql.addSelectField("Currency", "Process");
        sql.addMeasures("FMONEY");
        sql.addFilter("Currency", "USD");
        // 10 at the 0.14 rate gives 1.40, and it is the only cell under Currency USD.
        assertEquals("{USD|IRpt=1.40}", OlapServiceHelper.queryData(sql).asMap().toString());
    }
}

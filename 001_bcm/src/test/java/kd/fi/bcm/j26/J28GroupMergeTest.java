/*
 * Starts a merge of group G1 from the add-in, polls its progress until it leaves "1", then checks
 * the M02 cube. mergeReport answers with a message holding the trace id, which getMergeProgress
 * then takes. Polling stops after 100 tries of 100 ms, so a merge still at "1" after about ten
 * seconds fails on the final assertion.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;


import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J28: merge of a parent group asked from the add-in (j26/excel-m02.json + rate.json, csl.json, cell-dimperm.json + rate-cube.json, group.json): G1 in CNY
 * above E1, both org versions in force from 2024, G1's period open, A1 taking part in the merge, E1's report (Rpt) 10.
 */
class J28GroupMergeTest {

    @Test
    void theGroupSumsItsChildsReportIntoItsOwnAndRunsToSuccess() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J08Data.join("../j26/excel-m02.json",
                "../j26/rate.json", "../j26/csl.json", "../j26/cell-dimperm.json", "../j26/rate-cube.json", "../j26/group.json"));
        String started = request("mergeReport", "{\"modelId\":3000000000002,\"entity\":\"G1\",\"scenario\":\"MRpt\",\"year\":\"FY2024\",\"period\":\"M_M01\"}");
        // The trace id is spliced in as an unquoted JSON value, so this only parses while the
        // message is numeric text.
        String progress = "{\"traceId\":" + JSON.parseObject(started).getString("message") + "}";
        for (int i = 0; i < 100 && "1".equals(request("getMergeProgress", progress)); i++) {
            Thread.sleep(100);
        }
        assertEquals("5", request("getMergeProgress", progress));
        // E1's Rpt summed into G1's SRPT, G1's own report (IRpt) calculated from it
        SQLBuilder sql = new SQLBuilder("M02");
        sql.addSelectField("Entity", "Process");
        sql.addMeasures("FMONEY");
        sql.addFilter("Entity", "G1");
        // Filtering on G1 keeps E1's own Rpt row out of the map, so exactly two cells are
        // expected.
        assertEquals("{G1|IRpt=10.0, G1|SRPT=10}", OlapServiceHelper.queryData(sql).asMap().toString());
    }
}

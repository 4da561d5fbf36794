/*
 * Checks three add-in requests on j26/excel.json, where every id is above the int range: the check
 * status of report templates, the template tree filtered by company, and committing a report. Ids
 * are built as B plus a small offset, so the parsed requests carry Long values. Each test first
 * reloads the data file through a checkLicense call.
 */
package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28 behind the licence gate, on ids as the add-in sends them (above 2^31, so the parsed request holds Long values that
 * ExcelTemplateAction casts): the template tree and the check status of the report templates, a report committed (data j26/excel.json).
 */
class J28TemplateStatusTest {
    /**
     * 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so B + 5 and every other id built
     * from B needs a long.
     */
    private static final long B = 3000000000L;

    @BeforeEach
    void load() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel.json"));
    }

    @Test
    void templateStatusIsThatOfTheFirstVersionOfEachTemplatesGroupElseUnchecked() throws Exception {
        // T01 version 2 (52) takes the passed status of version 1 (51); T02 (53) was never checked
        String out = J26Data.request("getReportGjStatus", "{\"modelId\":" + (B + 5) + ",\"entityId\":" + (B + 71) + ",\"yearId\":" + (B + 73)
                + ",\"scenarioId\":" + (B + 72) + ",\"periodId\":" + (B + 74) + ",\"currencyId\":" + (B + 77) + ",\"cslschemeId\":" + (B + 90)
                + ",\"templateIds\":[" + (B + 52) + "," + (B + 53) + "]}");
        // The answer maps each requested template id, unquoted, to a status code: 2 for B+52 and 1
        // for B+53.
        assertEquals("{" + (B + 52) + ":2," + (B + 53) + ":1}", out);
    }

    @Test
    void templateTreeOfTheAddInListsTheTemplatesAssignedToTheRequestedCompanies() throws Exception {
        // T01 (version 1 for the period) is assigned to E1; T02 to no company
        String request = "{\"modelId\":" + (B + 5) + ",\"yearid\":" + (B + 73) + ",\"periodid\":" + (B + 74) + ",\"orgNodeIds\":[";
        JSONArray monthly = JSON.parseArray(J26Data.request("getTemplateWithCatalog", request + (B + 71) + "]}")).getJSONObject(0)
                .getJSONArray("childerns").getJSONObject(0).getJSONArray("templates");
        assertEquals(1, monthly.size(), monthly.toString());
        // getLongValue keeps the full id; an int read would overflow past 2^31.
        assertEquals(B + 51, monthly.getJSONObject(0).getLongValue("id"));
        // With B+79 the Monthly catalog is still listed, but its templates array is empty.
        assertEquals("[]", JSON.parseArray(J26Data.request("getTemplateWithCatalog", request + (B + 79) + "]}")).getJSONObject(0)
                .getJSONArray("childerns").getJSONObject(0).getString("templates"));
    }

    @Test
    void reportCommittedFromTheAddInIsStampedAndCounted() throws Exception {
        // Status D commits the report, and the answer carries an empty data array.
        String out = J26Data.request("updateReportStatus", "{\"modelId\":" + (B + 5) + ",\"reportIds\":[" + (B + 61) + "],\"status\":\"D\"}");
        assertEquals("{\"data\":[],\"success\":true}", out);
        // Reads the report straight from bcm_reportentity to see what the request stamped: status,
        // commit count and committer.
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus,committimes,commitor", new QFilter("id", "=", B + 61).toArray());
        assertEquals("D", report.getString("reportstatus"));
        // One commit gives a count of 1, and the committer is the user of the current request
        // context.
        assertEquals(1, report.getInt("committimes"));
        assertEquals(RequestContext.get().getCurrUserId(), report.getLong("commitor"));
    }
}

/*
 * Checks the org downloads of the add-in: a dimension's members, the merge structure, and org
 * change and rename records. Each test reloads the two fixtures. download then calls a method
 * through the dispatcher and flattens the chosen fields of every answer row into one segment per
 * row, so a result reads like "E1 Entity!E1 false;".
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28: org data the add-in downloads for a model (j26/excel-m02.json + j26/records.json: M01 from 2024-01 with E1/E2's change records,
 * its merge structure switched on).
 */
class J28OrgDownloadsTest {

    @BeforeEach
    void load() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json", "j26/records.json"));
    }

    /**
     * The answer is converted with JSON.toJSON. An object answer is read through its records
     * array, and any other answer is iterated as a list of rows. Fields are separated by spaces,
     * each row ends with ;, a missing field prints null, and no rows give an empty string.
     */
    private static String download(String method, String param, String... fields) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put("param", JSON.parse(param));
        Object answer = JSON.toJSON(ExcelDispatcher.getInstance().invoke(params));
        StringBuilder out = new StringBuilder();
        for (Object row : answer instanceof JSONObject ? ((JSONObject) answer).getJSONArray("records") : (Iterable<?>) answer) {
            for (String field : fields) {
                out.append(((JSONObject) row).get(field)).append(field.equals(fields[fields.length - 1]) ? ";" : " ");
            }
        }
        return out.toString();
    }

    @Test
    void theModelsMembersAndMergeStructureAreDownloaded() throws Exception {
        // Rows come as E3, E1, then the dimension root Entity with parentId 0. E1's currencyNumber
        // is absent and prints null.
        assertEquals("E3 200 CNY;E1 200 null;Entity 0 null;",
                download("getMemberByModelId", "{\"modelId\":3000000000002,\"dimensionId\":210}", "number", "parentId", "currencyNumber"));
        // merge structure on for M01 only: its record; M02's answer is empty
        assertEquals("E1 Entity!E1 false;", download("downloadMergeStructInfo", "{\"modelId\":1}", "orgNumber", "orglNumber", "merge"));
        // M02 has no merge structure switched on, so its answer has no rows and the helper returns
        // "".
        assertEquals("", download("downloadMergeStructInfo", "{\"modelId\":3000000000002}", "orgNumber"));
    }

    @Test
    void theModelsOrgRecordsAreDownloadedWithTheirEffectAndOnlyRenamesAmongTheNames() throws Exception {
        // default types: BD001 in force this month (enable), BD005 next year (disable); C01 the model's own, its change 2 (disable, next year);
        // the record of M02's E1 left out
        assertEquals("73 301 BD001 0 1;73 302 BD005 2 2;72 303 C01 2 2;",
                download("downloadEntityBizChangeRecord", "{\"modelId\":1}", "orgId", "entryId", "changeType", "effType", "changeDirect"));
        // E1's name from the model's start, never changed, is no rename
        assertEquals("72 312 Company 2;72 313 Company Two;", download("downloadEntityizNameChangeRecord", "{\"modelId\":1}", "orgId", "entryId", "name"));
    }
}

/*
 * Sends the Excel add-in's requests past the licence gate and compares their JSON answers. Before
 * each test a checkLicense call loads a fresh copy of j28-excel.json. Requests then go through
 * J26Data.request. The tests cover client package versions; scheme, template and member listings;
 * the ad hoc solutions a user may see; saving a solution with a duplicate-name check; and listing
 * and deleting adjustments. A last test sends an unknown request name straight to ExcelDispatcher.
 */
package kd.fi.bcm.formplugin.excel;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28 behind the licence gate: the requests ExcelPlugin hands to ExcelDispatcher, one per excel action, on the
 * records the launcher loaded (the licence refuses the request itself, see J28ExcelPluginTest).
 */
class J28ExcelActionsTest {

    /**
     * checkLicense is the one request the gate answers, so it is used here only to make the
     * launcher load the data file, and its result is ignored.
     */
    @BeforeEach
    void load() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j28-excel.json"));
    }

    @Test
    void clientVersionIsTheNewestEnabledPackageAboveTheCallersWithTheRemarksOfAllNewerOnes() throws Exception {
        // 1.10.0 is above 1.9.9 (numeric parts, not text); 2.0.0 is disabled
        assertEquals("{\"fullVersion\":\"0001.0010.0000\",\"remark\":\"speed;new ribbon;\",\"version\":\"V1.10.0\"}",
                request("getEpmClientPackageInfoByVersion", "{\"isLatest\":true,\"version\":\"v1.9.0\"}"));
        // With isLatest false, the answer is the package of the caller's own version with its own
        // remark only, and it carries no fullVersion.
        assertEquals("{\"remark\":\"fixes;\",\"version\":\"V1.2.5\"}",
                request("getEpmClientPackageInfoByVersion", "{\"isLatest\":false,\"version\":\"1.2.5\"}"));
        // No enabled package is above 1.10.0, so the answer is the JSON literal null.
        assertEquals("null", request("getEpmClientPackageInfoByVersion", "{\"isLatest\":true,\"version\":\"1.10.0\"}"));
    }

    @Test
    void listsTheModelsSchemesTemplatesAndChildMembers() throws Exception {
        // Schemes come ordered by number, not by id: S01 is id 32 and comes before id 31.
        assertEquals("[{\"id\":32,\"name\":\"Bank\",\"number\":\"S01\"},{\"id\":31,\"name\":\"Ledger balances\",\"number\":\"S02\"}]",
                request("getISSchemes", "{\"modelId\":1}"));
        assertEquals("[{\"catalogName\":\"Monthly\",\"id\":52,\"name\":\"Income\",\"number\":\"T01\"},"
                + "{\"catalogName\":\"Monthly\",\"id\":51,\"name\":\"Balance sheet\",\"number\":\"T02\"}]",
                request("getFormulaDataCollectTemplate", "{\"modelId\":1}"));
        // templateIds narrows the same template list down to template 51.
        assertEquals("[{\"catalogName\":\"Monthly\",\"id\":51,\"name\":\"Balance sheet\",\"number\":\"T02\"}]",
                request("getYearCarryDataCollectTemplate", "{\"modelId\":1,\"templateIds\":[51]}"));
        // Only children of member 71 in dimension 61 are returned, each marked as a leaf and
        // ordered by number: E1 (id 73) comes before E2 (id 72).
        assertEquals("[{\"name\":\"Company 1\",\"number\":\"E1\",\"parent\":71,\"id\":73,\"isleaf\":true},"
                + "{\"name\":\"Company 2\",\"number\":\"E2\",\"parent\":71,\"id\":72,\"isleaf\":true}]",
                request("getMemberDataByFieldLazy", "{\"modelId\":1,\"dimensionId\":61,\"parentId\":71}"));
    }

    @Test
    void adHocSolutionsAreTheModelsPublicOnesAndTheUsersOwn() throws Exception {
        // 23 is another user's private solution, 24 belongs to another model
        String list = request("getSolutionList", "{\"modelId\":1}");
        com.alibaba.fastjson.JSONArray solutions = JSON.parseArray(list);
        // Two solutions remain after 23 and 24 are dropped, and the user's own comes first.
        assertEquals(2, solutions.size(), list);
        assertEquals("My costs", solutions.getJSONObject(0).getString("name"));
        assertEquals("Public sales", solutions.getJSONObject(1).getString("name"));
    }

    @Test
    void savesANewAdHocSolutionButRefusesANameTakenInTheModel() throws Exception {
        // The keys are capitalized, unlike in the other requests. The name Public sales is already
        // used in model 1, so the save answers success false with a message.
        assertEquals("{\"message\":\"方案名称已存在。\",\"success\":false}",
                request("saveSolution", "{\"ModelId\":1,\"Id\":22,\"Number\":\"A02\",\"Name\":\"Public sales\",\"Scope\":\"1\",\"Explanation\":\"\"}"));
        // Id 0 marks a new solution. The answer's data field carries the new id, which is loaded
        // back from bcm_analyticssoluentry to check the stored name.
        String saved = request("saveSolution", "{\"ModelId\":1,\"Id\":0,\"Number\":\"A09\",\"Name\":\"Budget view\",\"Scope\":\"1\",\"Explanation\":\"by month\"}");
        long id = JSON.parseObject(saved).getLongValue("data");
        assertEquals("Budget view", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "bcm_analyticssoluentry").getString("solutionname"), saved);
    }

    @Test
    void adjustmentsOfThePeriodAreListedAndOnlyThoseBeingEditedAreDeleted() throws Exception {
        // The view point is left unclosed so that each request can finish it with or without an
        // ids list.
        String period = "{\"modelId\":1,\"scenarioId\":81,\"yearId\":82,\"periodId\":83";
        assertEquals("[\"ADJ-001\",\"ADJ-002\"]", codes(request("getRptAdjustOffsetList", period + "}")));
        // ADJ-002 is audited: refused and named; the draft goes with its entries
        assertEquals("{\"message\":\"ADJ-002\",\"success\":false}", request("deleteRptAdjustOffsets", period + ",\"ids\":[401,402]}"));
        assertEquals("[\"ADJ-002\"]", codes(request("getRptAdjustOffsetList", period + "}")));
        // 411 and 412 are entries of the two adjustments: the draft's entry goes with it, and the
        // audited one's entry stays.
        assertEquals(false, kd.bos.servicehelper.QueryServiceHelper.exists("bcm_rptadjustdata", 411L));
        assertEquals(true, kd.bos.servicehelper.QueryServiceHelper.exists("bcm_rptadjustdata", 412L));
    }

    /**
     * Reduces a list of adjustments to a JSON array of their code fields in list order, so the
     * comparison ignores every other field.
     */
    private static String codes(String adjustments) {
        com.alibaba.fastjson.JSONArray list = JSON.parseArray(adjustments);
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            codes.add(list.getJSONObject(i).getString("code"));
        }
        return JSON.toJSONString(codes);
    }

    @Test
    void anUnknownRequestIsRefused() {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "noSuchRequest");
        // Calls the dispatcher singleton directly, without the web API or the licence gate. The
        // exception message names the unknown method.
        assertEquals("No such method: noSuchRequest",
                org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> ExcelDispatcher.getInstance().invoke(params)).getMessage());
    }
}

/*
 * Builds a report sheet in memory, stores it as the first bcm_templateentity record's rptdata in a
 * copy of j26/report.json, then calls the add-in's report requests against it. The sheet maps B2
 * and B3 to accounts A1 and A2 and holds a formula cell that sums them. The checkLicense call runs
 * only after the file is written, so the launcher loads the template with this sheet. The tests
 * read back the cell mappings, formulas and cube values, values saved to the cube, data-trace
 * children, and the templates assigned to a company.
 */
package kd.fi.bcm.formplugin.excel;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J28 behind the licence gate: the add-in's report requests on a stored template whose sheet maps two data cells to
 * accounts A1, A2 (built here as the designer stores it) and the model's cube (data file _olap).
 */
class J28ReportActionsTest {

    @BeforeEach
    void load() throws Exception {
        String data = J26Data.copy("j26/report.json");
        SpreadManager sm = new SpreadManager("Sheet1", null);
        dataCell(sm.getBook().getSheet(0).getCell(1, 1, true), "A1");
        dataCell(sm.getBook().getSheet(0).getCell(2, 1, true), "A2");
        // Row 3, column 1 (B4) sums the two data cells, and getReportFormula reports it under key
        // 3:1.
        sm.getBook().getSheet(0).getCell(3, 1, true).setFormula("B2+B3");
        JSONObject store = J26Data.read(data);
        // JsonSerializerUtil produces the stored form the report requests read, so the sheet is
        // read exactly as written here.
        store.getJSONArray("bcm_templateentity").getJSONObject(0).put("rptdata", JsonSerializerUtil.toJson(sm));
        // The file must be rewritten before the launcher loads it, or the requests would see the
        // template without this sheet.
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
    }

    /**
     * Marks the cell as part of the multidimensional data domain and attaches an Account member,
     * so the requests key the cell by that account.
     */
    private static void dataCell(Cell cell, String account) {
        cell.setMdDataDomain(true);
        cell.addDim2UserObject(new DimMember(account, account, account, new Dimension("Account", "Account", "A")));
    }

    @Test
    void reportTabInfoGivesTheReportAndTheCubeValuesOfTheTemplatesDataCells() throws Exception {
        // Only the two data-domain cells appear; the keys are zero-based row:column, so 1:1 is B2.
        assertEquals("{\"Cells\":{\"1:1\":{\"Account\":\"A1\"},\"2:1\":{\"Account\":\"A2\"}}}",
                request("getReportDetailInfo", "{\"modelId\":5,\"templateId\":51}"));
        assertEquals("{\"Formulas\":{\"3:1\":\"B2+B3\"}}", request("getReportFormula", "{\"modelId\":5,\"templateId\":51}"));
        String tab = request("getReportTabInfo", "{\"modelId\":5,\"templateId\":51,\"entityId\":71,\"scenarioId\":72,\"yearId\":73,\"periodId\":74,"
                + "\"ViewPoint\":{\"Entity\":\"E1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"}}");
        JSONObject out = JSON.parseObject(tab);
        // Values hold only the two data cells read from the cube at the view point; the formula
        // cell gets no entry.
        assertEquals("{\"1:1\":12.5,\"2:1\":3}", out.getString("Values"));
        assertEquals(61L, out.getLongValue("ReportId"));
        assertEquals("A", out.getString("ReportStatus"));
    }

    @Test
    void savedCellsAreReadBackFromTheCube() throws Exception {
        String point = "\"Entity\":\"E1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Process\":\"IRpt\",\"Currency\":\"CNY\"";
        // The save needs the full point, including Process and Currency, for the cube cell of A2.
        assertEquals("{\"success\":true}", request("saveReport", "{\"modelId\":5,\"Cells\":[{" + point + ",\"Account\":\"A2\",\"Value\":20}]}"));
        String tab = request("getReportTabInfo", "{\"modelId\":5,\"templateId\":51,\"ViewPoint\":{" + point + "}}");
        // A2 now reads back as 20.00, with two decimals, while A1 keeps 12.5.
        assertEquals("{\"1:1\":12.5,\"2:1\":20.00}", JSON.parseObject(tab).getString("Values"));
    }

    @Test
    void dataTraceListsTheChildrenOfTheClickedMemberWithTheirCubeValues() throws Exception {
        // The clicked cell is the Entity dimension's own member for account A1 at the view point,
        // showing 12.5.
        String cell = "\"modelId\":5,\"selectField\":\"Entity\",\"fMoney\":12.5,\"isContainSon\":false,\"Entity\":\"Entity\",\"Account\":\"A1\","
                + "\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Process\":\"IRpt\",\"Currency\":\"CNY\"";
        // Folded, only the child with a value is listed: E1, which holds the full 12.5.
        JSONArray rows = JSON.parseArray(request("getDataTraceChilds", "{" + cell + ",\"unfoldAllRow\":false}"));
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("E1", rows.getJSONObject(0).getString("Entity"));
        assertEquals("Company 1", rows.getJSONObject(0).getString("name"));
        // compareTo ignores scale, so 12.5 and 12.50 both pass.
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.getJSONObject(0).getBigDecimal("fMoney")));
        // unfolded, E2 (no value) is listed with 0
        rows = JSON.parseArray(request("getDataTraceChilds", "{" + cell + ",\"unfoldAllRow\":true}"));
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("E2", rows.getJSONObject(1).getString("Entity"));
        // signum checks for zero whatever the scale of the value.
        assertEquals(0, rows.getJSONObject(1).getBigDecimal("fMoney").signum());
    }

    @Test
    void templatesAreThoseAssignedToTheCompanyAndListedUnderTheirCatalog() throws Exception {
        // ids as the add-in sends them (Long)
        Map<String, Object> param = new HashMap<>();
        param.put("modelid", 5L);
        param.put("yearid", 73L);
        param.put("periodid", 74L);
        // The org node is sent as a string, unlike the Long ids around it.
        param.put("orgNodeId", "71");
        assertEquals("[{\"id\":51,\"name\":\"Balance sheet\",\"number\":\"T01\",\"readonly\":false,\"templateCatalogId\":41,\"usage\":0,\"versionNumber\":0}]",
                request("getTemplateList", param));
        // E2 has no template assigned
        param.put("orgNodeId", "79");
        assertEquals("[]", request("getTemplateList", param));
        // modelId is added in camel case for the catalog request. orgNodeId still holds 79, which
        // had no template in the list above, yet the tree below shows T01 under Monthly.
        param.put("modelId", 5L);
        JSONArray catalogs = JSON.parseArray(request("getTemplateWithCatalog", param));
        // The key childerns is read as the response spells it; the first root's first child is the
        // Monthly catalog.
        JSONObject monthly = catalogs.getJSONObject(0).getJSONArray("childerns").getJSONObject(0);
        assertEquals("Monthly", monthly.getString("name"));
        assertEquals("T01", monthly.getJSONArray("templates").getJSONObject(0).getString("number"));
    }
}

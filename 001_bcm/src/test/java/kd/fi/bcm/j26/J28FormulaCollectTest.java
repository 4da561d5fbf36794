/*
 * Drives formula data collection and year carry through the add-in dispatcher on model M05. Each
 * test first builds a store: in the joined fixtures, the first template entity's rptdata is
 * replaced by a sheet built here, and the launcher is started on that file. Every request carries
 * the same E1/T01 parameter. Results are read back from the M05 cube by an OLAP query of chosen
 * dimensions and the FMONEY measure.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.mq.MQFactory;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J28: formula collection and year carry asked from the add-in, on model M05 of j26/report.json (T01 dispensed to E1)
 * with j26/collect.json (E1 a leaf in CNY, its period open) and j26/carry.json (ChangeType, BegBal carried from EndingBalance, FY2023).
 */
class J28FormulaCollectTest {

    /**
     * The one parameter every request sends: model 5, entity 71 (both as the single entityId and
     * in entityIds), template 51, the scenario, year and period ids, and CNY. Status answers are
     * keyed by the template id, as {"51":...}.
     */
    private static final String E1_T01 = "{\"modelId\":5,\"entityIds\":[71],\"entityId\":71,\"templateIds\":[51],\"scenarioId\":72,\"yearId\":73,\"periodId\":74,"
            + "\"currencyNumber\":\"CNY\"}";

    private static Path load(String... more) throws Exception {
        // The report and collect fixtures always come first, then any extra ones the test names.
        // All are joined into one file, and its path is returned so that a later queue run can use
        // the same store.
        Path data = J08Data.join(Stream.concat(Stream.of("../j26/report.json", "../j26/collect.json"), Stream.of(more)).toArray(String[]::new));
        // T01's stored sheet: data cells of A1 (B2) and A2 (B3), B3 holding a formula
        SpreadManager sm = new SpreadManager("Sheet1", null);
        // Rows 1 and 2 of column 1 (B2 and B3) become data cells, each tied through its user
        // object to Account member A1 or A2.
        for (int r = 1; r <= 2; r++) {
            Cell cell = sm.getBook().getSheet(0).getCell(r, 1, true);
            cell.setMdDataDomain(true);
            cell.addDim2UserObject(new DimMember("A" + r, "A" + r, "A" + r, new Dimension("Account", "Account", "A")));
        }
        // Only B3 (row 2) gets a formula: ROUND(2.345,2) is 2.35, and times 2 gives 4.70, the
        // value the first test expects under A2.
        sm.getBook().getSheet(0).getCell(2, 1).setFormula("ROUND(2.345,2)*2");
        JSONObject store = J08Data.read(data);
        // The sheet is serialized into rptdata of the first bcm_templateentity row, and the file
        // is rewritten in UTF-8 before the launch, because the launcher reads the store from that
        // file.
        store.getJSONArray("bcm_templateentity").getJSONObject(0).put("rptdata", JsonSerializerUtil.toJson(sm));
        Files.write(data, store.toJSONString().getBytes("UTF-8"));
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
        return data;
    }

    /**
     * Goes straight through ExcelDispatcher with method and param keys and serializes whatever
     * comes back, so the assertions compare fastjson text such as {"data":{},"success":true}.
     */
    private static String request(String method) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put("param", JSON.parse(E1_T01));
        return JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params));
    }

    /**
     * Returns the map text of the FMONEY query. Its keys join member numbers with | in the order
     * the dimensions were passed, as in A2|IRpt=4.70.
     */
    private static String cube(String... dims) {
        SQLBuilder sql = new SQLBuilder("M05");
        sql.addSelectField(dims);
        sql.addMeasures("FMONEY");
        return OlapServiceHelper.queryData(sql).asMap().toString();
    }

    @Test
    void theTemplatesFormulaIsCollectedIntoTheCubeAndTheBatchStatusReadsExecuted() throws Exception {
        Path data = load();
        assertEquals("{\"data\":{},\"success\":true}", request("batchExcuteFormulaDataCollect"));
        // queued (isOpenMQCal on): ready until the collection queue runs E1
        assertEquals("{\"51\":5}", request("getFormulaDataCollectStatus"));
        // The last message on bcm_datacollect is the one the batch just sent. Running it through
        // the consumer facade on the same store performs the collection, and after that the status
        // moves from 5 to 3.
        List<Object> queue = MQFactory.get().getMessages("fi", "bcm_datacollect");
        Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", String.valueOf(queue.get(queue.size() - 1)), "data:" + data);
        assertEquals("{\"51\":3}", request("getFormulaDataCollectStatus"));
        // The cube text doubles as the failure message, so a mismatch shows what was actually
        // written.
        assertTrue(cube("Account", "Process").contains("A2|IRpt=4.70"), cube("Account", "Process"));
    }

    @Test
    void yearCarryMovesLastYearsClosingBalanceIntoTheOpeningChangeType() throws Exception {
        // carry.json is joined after the two base fixtures, adding ChangeType and the FY2023
        // closing balance.
        load("../j26/carry.json");
        assertEquals("{\"success\":true}", request("yearCarryConfirmOperation"));
        // Exactly two cells exist. The FY2023 EndingBalance of 100 reappears as the FY2024 BegBal,
        // printed 100.0 where the fixture's value prints 100.
        assertEquals("{E1|A1|FY2023|EndingBalance=100, E1|A1|FY2024|BegBal=100.0}", cube("Entity", "Account", "Year", "ChangeType"));
    }
}

/*
 * Runs three service flows end to end through Launcher. Auditing a bill must set its status and
 * post its rows into cube J34A. Automatic entries for a parent org must write a progress record,
 * and they must later be refused once the org's adjustment period is closed. Investment papers are
 * built from an elimination template whose sheet is first serialized into the store's data file.
 * Results are read back through the ORM query helpers, the OLAP SQLBuilder and the deserialized
 * paper sheet.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J34: AdjustMsService: an audit's SQL (the bill's status, its rows recomputed into the cube); the automatic entries of an org tree. */
class J34AdjustServicesTest {

    @Test
    void auditingABillMarksItAuditedAndPutsItsRowsIntoTheCubeByTheAccountsDirections() {
        // ADJ001 of O1 (j30/J34_adjust.json): A1 (debit account) debit 100, A2 (credit account) credit 100
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "audit", J34AdjustAuditTest.PARAM,
                J29Store.data("j30", "J34_adjust")));
        // The whole answer is the assertion message, so a failed audit shows its error text.
        assertEquals(1, out.getIntValue("successCount"), out.toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(3450000000501L, "bcm_rptadjust");
        // Status 3 is the state the audit must leave on bill 3450000000501.
        assertEquals("3", bill.getString("status"));

        // The query has no filter, so every cell in J34A is read and any stray cell would break
        // the comparison below.
        SQLBuilder sql = new SQLBuilder("J34A");
        sql.addSelectField("Entity", "Account", "Process");
        sql.addMeasures("FMONEY");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        List<String> cells = new ArrayList<>();
        while (rs.next()) {
            // stripTrailingZeros followed by toPlainString turns 100.00 into 100 rather than 1E+2,
            // so the comparison doesn't depend on the stored scale.
            cells.add(rs.getString("Entity") + " " + rs.getString("Account") + " " + rs.getString("Process") + " " + rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString());
        }
        // Sorted in natural order because the cube promises no row order.
        cells.sort(null);
        // Both cells hold a positive 100 although A2 is on the credit side, so each row lands in
        // the cube by its account's direction.
        assertEquals("[O1 A1 RAdj 100, O1 A2 RAdj 100]", cells.toString());
    }

    @Test
    void automaticEntriesRunOverTheChosenParentOrgOfItsSchemeAndRecordTheOperation() {
        // J30C (j29/J34_auto.json): G1 over O1 in scheme S1, both versioned from 2024-01-01, G1's adjustment period open
        String param = "{\"model\":3030000000001,\"scenario\":3030000000151,\"year\":3030000000131,\"period\":3030000000141,"
                + "\"org\":3030000000102,\"scope\":1,\"isCreateAdjust\":true,\"isCreateElim\":true}";
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "createAutoAdjust", param, J29Store.data("j29", "J34_auto")));
        // the parent alone (scope 1) done, of the two orgs of its tree; no papers selected, so no bill
        assertEquals(1, out.getIntValue("successCount"), out.toString());
        assertEquals(2, out.getIntValue("billCount"));
        DynamicObject record = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_adjustprogressentity", "count,successcount,status", null);
        // The progress record holds the same pair as the answer: count 2 for the tree and
        // successcount 1 for the parent.
        assertEquals("2 1", record.getInt("count") + " " + record.getInt("successcount"));

        // G1's adjustment period closed: refused with the org's path
        DynamicObject open = BusinessDataServiceHelper.loadSingle(3030000000197L, "bcm_periodmanageentity");
        // Setting entrystatus to B on G1's period row closes its adjustment period. The row must
        // be saved so the next call reads the change.
        open.set("entrystatus", "B");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {open});
        // The same param is reused with no data file, so this run depends on the store as changed
        // by the save above.
        out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "createAutoAdjust", param));
        assertEquals(0, out.getIntValue("successCount"), out.toString());
        // Only a fragment of errorMsg is checked: the org path Entity!G1 followed by the reason.
        assertTrue(out.getString("errorMsg").contains("Entity!G1组织期间未开启不能参与生成自动分录"), out.toString());
    }
    @Test
    void investPapersAreGeneratedFromTheEliminationTemplateOfTheParentOrgForItsShareRelations() throws Exception {
        // J34V (j29/J34_invpaper.json): template IT01 (investment elimination, process EJE, relation type R1) assigned to G1,
        // relation R1 G1 holding O1 in G1; the template's sheet as the designer keeps it (its start cell), put in below
        String data = J29Store.data("j29", "J34_invpaper");
        // A blank template numbered IT01 whose first sheet gets startRow and startCol 0, the start
        // cell the generator reads from the sheet's user objects.
        SpreadManager tpl = new SpreadManager("IT01", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        tpl.getBook().getSheet(0).putUserObject("startRow", 0);
        tpl.getBook().getSheet(0).putUserObject("startCol", 0);
        // The data reference is "data:" followed by a file path, and that file is rewritten in
        // place.
        Path file = Paths.get(data.substring("data:".length()));
        // The placeholder "SHEET", quotes included, is replaced by the template serialized to
        // JSON. The store therefore receives a sheet object rather than a string.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("\"SHEET\"", JSON.toJSONString(JsonSerializerUtil.toJson(tpl))).getBytes(StandardCharsets.UTF_8));
        String param = "{\"modelId\":3480000000001,\"scenarioId\":3480000000151,\"yearId\":3480000000131,\"periodId\":3480000000141,"
                + "\"orgNodes\":[3480000000102],\"templationSet\":[\"IT01\"]}";
        // trim drops only the launcher's surrounding whitespace; the space after the message's
        // final period is inside the quotes and is kept.
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":\"合并节点【G1】生成1个抵销底稿。 \"}",
                Launcher.run("service", "InvestMsService", "generateInvestPaper", param, data).trim());

        DynamicObject paper = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_invlimsheetentity", "number,entity,data", null);
        // The paper number is the template number with a version suffix, and its entity is G1's
        // id.
        assertEquals("IT01_V1.0 3480000000102", paper.getString("number") + " " + paper.getLong("entity"));
        // the relation's head written into the paper: org G1, shareholder G1, invested company O1
        Sheet sheet = ObjectSerialUtil.<SpreadManager>deSerializedBytes(paper.getString("data")).getBook().getSheet(0);
        List<String> head = new ArrayList<>();
        // Every cell within the sheet's bounds is visited. With false, getCell can return null for
        // an empty cell, which is skipped, and only cells that carry a number user object count.
        for (int r = 0; r < sheet.getMaxRowCount(); r++) {
            for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
                Cell cell = sheet.getCell(r, c, false);
                if (cell != null && cell.getUserObject("number") != null) {
                    head.add(String.valueOf(cell.getUserObject("number")));
                }
            }
        }
        // Exactly one relation was written into the sheet.
        assertEquals(1, (int) sheet.<Integer>getUserObject("inv_relation_count"));
        // The scan goes row by row, left to right, so the list order follows the head's column
        // order.
        assertEquals("[G1, G1, O1]", head.toString());
    }
}

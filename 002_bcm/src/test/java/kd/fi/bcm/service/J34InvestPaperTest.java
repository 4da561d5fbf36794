/*
 * Builds the IT01 elimination template sheet in code, merges it into the J34_invsheet store and
 * checks what InvestMsService makes of it. The service must produce a paper whose rows float the
 * template formula over each relation with the rule's value filled in. It must also write extended
 * data per relation and account, and make elimination entries from the saved papers.
 * createInvestPaperEntry is called on the service object with the map entryParam builds, and
 * papers must already exist when that map is built. Numbers are compared through num, so scale
 * doesn't matter.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J34: InvestMsService investment papers over an elimination template whose sheet has value and formula areas. */
class J34InvestPaperTest {

    /**
     * The generation request for G1's node and template IT01, shared by all three tests.
     */
    static final String PARAM = "{\"modelId\":3480000000001,\"scenarioId\":3480000000151,\"yearId\":3480000000131,\"periodId\":3480000000141,"
            + "\"orgNodes\":[3480000000102],\"templationSet\":[\"IT01\"]}";

    /**
     * The store of j29/J34_invpaper.json with j29/J34_invsheet.json and IT01's sheet as the designer keeps it: float
     * rows, head A..D (relation type, merge node, holder, invested), the extended members COST, DOUBLE, RATE from column
     * E; in the first relation row the formula area F2 = E2*G2 and the value G2 = 2 (the template's data unit 0).
     */
    static String data() {
        // The sheet is rebuilt on every call and handed as JSON to J29Store.merged together with
        // the extra file name.
        return J29Store.merged(JsonSerializerUtil.toJson(sheet()), "J34_invsheet");
    }

    static SpreadManager sheet() {
        SpreadManager tpl = new SpreadManager("IT01", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        Sheet sheet = tpl.getBook().getSheet(0);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("dimSetting_V2.0", "dimSetting_V2.0");
        sheet.putUserObject("dataunit", 0);
        String[] accounts = {"COST", "DOUBLE", "RATE"};
        long[] ids = {3480000000241L, 3480000000242L, 3480000000245L};
        for (int c = 0; c < 3; c++) {
            // Indexes are zero-based: row 0 is the head and column 4 is E. COST, DOUBLE and RATE
            // therefore land in E1, F1 and G1, each carrying its account's number and id as user
            // objects.
            Cell acc = sheet.getCell(0, 4 + c, true);
            acc.setValue(accounts[c]);
            acc.setUserObject("number", accounts[c]);
            acc.setUserObject("id", ids[c]);
        }
        // Row 1, column 5 is F2, so E2*G2 refers to E and G of the same row. G2, at row 1, column
        // 6, holds the value 2.
        sheet.getCell(1, 5, true).setFormula("E2*G2");
        sheet.getCell(1, 6, true).setValue(new BigDecimal(2));
        return tpl;
    }

    @Test
    void aPaperFloatsTheTemplatesFormulaOverItsRelationsTakesTheRuleResultAndSavesBothAsExtendedData() throws Exception {
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":\"合并节点【G1】生成1个抵销底稿。 \"}",
                Launcher.run("service", "InvestMsService", "generateInvestPaper", PARAM, data()).trim());

        // one row per relation of G1: the invested org (D), the rule's result for COST (E, extended data of j29/J34_invsheet),
        // the formula floated to the row (F), the template's value (G)
        DynamicObject paper = QueryServiceHelper.queryOne("bcm_invlimsheetentity", "data", null);
        Sheet sheet = ObjectSerialUtil.<SpreadManager>deSerializedBytes(paper.getString("data")).getBook().getSheet(0);
        List<String> rows = new ArrayList<>();
        // Rows 1 and 2 are the two relation rows under the head, and column 3 (D) holds the
        // invested org.
        for (int r = 1; r <= 2; r++) {
            StringBuilder row = new StringBuilder(String.valueOf(sheet.getCell(r, 3).getValue()));
            for (int c = 4; c <= 6; c++) {
                Cell cell = sheet.getCell(r, c);
                // A cell prints as formula=value when it has a formula and as the bare value
                // otherwise. A missing value prints as the word null.
                row.append(' ').append(cell.getFormula() == null ? "" : cell.getFormula() + "=").append(num(cell.getValue()));
            }
            rows.add(row.toString());
        }
        // For O1 the rule gives COST 80, so F = 80 * 2 = 160 and G stays 2. O2 has no rule value,
        // so E is null and its F works out to 0.
        assertEquals("[O1 80 E2*G2=160 2.00=2, O2 null E3*G3=0 2.00=2]", rows.toString());
        // the paper's values kept as the extended data of each relation and account (the rule's row stays as it was)
        List<String> ext = new ArrayList<>();
        // Each extended row prints as org/internalcompany/entity, then account and value. The list
        // is sorted because the query has no order.
        QueryServiceHelper.query("bcm_extenddata_inv", "org,internalcompany,entity,account,numext,templatenumber", null).forEach(d -> ext.add(
                d.getString("org") + "/" + d.getString("internalcompany") + "/" + d.getString("entity") + " " + d.getString("account") + " " + num(d.get("numext"))));
        ext.sort(null);
        // O2 has no COST row, matching its null E, while its DOUBLE 0 and RATE 2 are still kept.
        assertEquals("[G1/G1/O1 COST 80, G1/G1/O1 DOUBLE 160, G1/G1/O1 RATE 2, G1/G1/O2 DOUBLE 0, G1/G1/O2 RATE 2]", ext.toString());
    }

    @Test
    void eliminationEntriesAreMadeFromTheSavedPapersExtendedData() throws Exception {
        Launcher.run("service", "InvestMsService", "generateInvestPaper", PARAM, data());
        // the papers picked in the paper list; the entry template ET1 (j29/J34_invsheet) debits A1 and credits A2 by DOUBLE of each relation
        Map<String, Object> p = entryParam();
        InvestMsService service = (InvestMsService) kd.fi.bcm.ServiceFactoryImpl.getService("InvestMsService");
        // G1's data period closed (CM012 on): refused, nothing made
        DynamicObject period = BusinessDataServiceHelper.loadSingle(3480000000281L, "bcm_periodmanageentity");
        // Setting datastatus to B on G1's period row closes its data period, and the save makes
        // the following call see it.
        period.set("datastatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {period});
        Map<String, Object> refused = service.createInvestPaperEntry(p);
        assertEquals("0 当前组织数据期间已关闭或未开启，无法进行操作。", refused.get("successCount") + " " + refused.get("errorMsg"));
        // The refusal must not leave any adjustment bill.
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", null).size());
        // The period is reopened and the thread cache is cleared, so the next call reads the saved
        // status rather than a cached one.
        period.set("datastatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {period});
        kd.bos.cache.ThreadCache.clear(); // a new request of the host

        Map<String, Object> out = service.createInvestPaperEntry(p);
        // The count comes from successCount and the text from detailMsg, not errorMsg.
        assertEquals("1 生成1个抵销分录,请进入调整抵销分录界面查看。", out.get("successCount") + " " + out.get("detailMsg"), out.toString());

        // one bill of G1 from the template, submitted (3); O1's relation (DOUBLE 160) balanced, O2's (0) left out
        DynamicObject bill = QueryServiceHelper.queryOne("bcm_rptadjust", "status,entity,extend,sourcetype", null);
        // One bill for G1, with status 3, extend pointing at 3480000000211 and sourcetype 8.
        assertEquals("3 3480000000102 3480000000211 8", bill.getString("status") + " " + bill.getLong("entity") + " " + bill.getLong("extend") + " " + bill.getString("sourcetype"));
        List<String> rows = new ArrayList<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "entity.number,account.number,internalcompany.number,debit,credit", null).forEach(d -> rows.add(
                d.getString("entity.number") + " " + d.getString("account.number") + " " + d.getString("internalcompany.number") + " " + num(d.get("debit")) + "/" + num(d.get("credit"))));
        rows.sort(null);
        // Only O1's relation makes rows: A1 debited 160 and A2 credited 160, both against G1 as
        // internal company. O2's DOUBLE of 0 adds none.
        assertEquals("[O1 A1 G1 160/0, O1 A2 G1 0/160]", rows.toString());
    }

    @Test
    void aSavedPaperTurnsManualOnceItsEliminationEntriesAreMade() throws Exception {
        Launcher.run("service", "InvestMsService", "generateInvestPaper", PARAM, data());
        // the papers kept as saved drafts (from 2) when the entries are made of them
        DynamicObject[] sheets = BusinessDataServiceHelper.load("bcm_invlimsheetentity", "from", null);
        // Every generated paper is set to from 2 and saved before the entries are made of it.
        for (DynamicObject sheet : sheets) {
            sheet.set("from", "2");
        }
        SaveServiceHelper.save(sheets);
        kd.bos.cache.ThreadCache.clear(); // a new request of the host
        Map<String, Object> p = entryParam();
        Map<String, Object> out = ((InvestMsService) kd.fi.bcm.ServiceFactoryImpl.getService("InvestMsService")).createInvestPaperEntry(p);
        assertEquals("1", String.valueOf(out.get("successCount")), out.toString());
        // the paper the entry was made of is now a manual one (from 3)
        List<String> from = new ArrayList<>();
        QueryServiceHelper.query("bcm_invlimsheetentity", "from", null).forEach(d -> from.add(d.getString("from")));
        // Exactly one paper exists, and its from has moved from 2 to 3.
        assertEquals("[3]", from.toString());
    }

    static String num(Object v) {
        // The value goes through toString into BigDecimal, so any numeric type or numeric string
        // compares by value: 2.00 prints as 2 and 160.0 as 160. A non-numeric value throws
        // NumberFormatException.
        return v == null ? "null" : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    /** What the paper list hands createInvestPaperEntry: G1's model, scenario, year and period, and every stored paper. */
    private static Map<String, Object> entryParam() {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 3480000000001L); p.put("scenario", 3480000000151L); p.put("year", 3480000000131L); p.put("period", 3480000000141L);
        p.put("org", 3480000000102L);
        Set<Long> pks = new HashSet<>();
        // Paper ids are collected when the map is built, so entryParam must be called after the
        // papers are generated, or the set is empty.
        QueryServiceHelper.query("bcm_invlimsheetentity", "id", null).forEach(d -> pks.add(d.getLong("id")));
        p.put("investPaperPks", pks);
        return p;
    }
}

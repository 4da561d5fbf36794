/*
 * Builds a spread sheet for template AT51 with sheet, stores it in template 8951, and answers the
 * auto-elimination dialog through generate, which waits for the operation-14 progress record to
 * get an end time. made then reads the entry made from AT51 and its lines, so each test checks the
 * entry's status and signed line amounts in one string.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J13: the auto-elimination dialog's answer on the list of J13RptAdjustListLinkageTest, with common entry template AT51 (process RAdj, balanced)
 * distributed to E01 for scenario FY (j13/autoelim.json), its sheet set by each test.
 */
class J13AutoElimTest {

    /**
     * The template's sheet: header Account / debit / credit, then one row per account {member id, number, debit, credit}; a debit or credit
     * starting with "=" is a formula, a row with a fifth item true the balancing row.
     */
    private static String sheet(Object[]... rows) {
        SpreadManager sm = new SpreadManager("AT51", null);
        Sheet sheet = sm.getBook().getSheet(0);
        Dimension account = new Dimension("Account", "Account", null);
        // Row 0 is the header: column 0 carries the Account dimension, and columns 1 and 2 carry
        // only the debit and credit signs.
        Cell head = sheet.getCell(0, 0);
        head.setValue("Account");
        head.setUserObject("entitysign", "bcm_accountmembertree");
        head.addDimension(account);
        sheet.getCell(0, 1).setUserObject("entitysign", "debit");
        sheet.getCell(0, 2).setUserObject("entitysign", "credit");
        for (int r = 0; r < rows.length; r++) {
            Cell member = sheet.getCell(r + 1, 0);
            // Data rows start at sheet row 1. Item 0 of each row is the member id, and item 1 is
            // the account number, used as both the number and the name of the DimMember.
            member.setValue(rows[r][1]);
            member.setUserObject("entitysign", "bcm_accountmembertree");
            member.setUserObject("membid", rows[r][0]);
            member.addDim2UserObject(new DimMember((String) rows[r][1], (String) rows[r][1], null, account));
            for (int c = 1; c <= 2; c++) {
                // Item c + 1 maps column 1 to item 2, the debit, and column 2 to item 3, the
                // credit.
                Object amount = rows[r][c + 1];
                if (amount instanceof String) {
                    sheet.getCell(r + 1, c).setFormula((String) amount);
                } else {
                    // Amounts that are not strings, null included, are set as plain values.
                    sheet.getCell(r + 1, c).setValue(amount);
                }
                // Only the presence of a fifth item is checked, and only the non-null side is
                // marked. For example, {1702L, "2202", null, 0, true} flags the credit cell
                // holding 0 but not the empty debit.
                if (rows[r].length > 4 && amount != null) {
                    sheet.getCell(r + 1, c).setUserObject("isBlanceLine", "1");
                }
            }
        }
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    /**
     * The auto-elimination dialog's answer for E01 alone (adjustments from common entry templates), AT51 holding that sheet, on the data of
     * J13RptAdjustListLinkageTest and j13/autoelim.json (plus the files given); answers E01's progress record once the run ended.
     */
    private static String generate(String sheet, String... files) throws Exception {
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        // The four base files always come first; extra files are appended with the ../j13/ prefix.
        List<String> all = new ArrayList<>(Arrays.asList("linkage.json", "linkcreate.json", "orgcurrency.json", "../j13/autoelim.json"));
        for (String file : files) {
            all.add("../j13/" + file);
        }
        RecordingView view = J13RptAdjustListLinkageTest.open(plugin, all.toArray(new String[0]));
        DynamicObject template = BusinessDataServiceHelper.loadSingle(8951L, "bcm_papertemplate");
        // The sheet is saved into the template before the dialog is answered, so the run reads
        // this test's sheet.
        template.set("data", sheet);
        SaveServiceHelper.save(new DynamicObject[] {template});
        answerForE01(plugin, view);
        QFilter ended = new QFilter("operationtype", "=", 14).and(new QFilter("endtime", "is not null", null));
        // Polls up to 200 times at 50 ms, about 10 s, for the finished run.
        for (int i = 0; i < 200 && !QueryServiceHelper.exists("bcm_adjustprogressentity", ended.toArray()); i++) {
            Thread.sleep(50);
        }
        // The failed log of the finished record also carries the summary text that the first test
        // checks.
        return QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", ended.toArray()).getString("failedlog");
    }

    /** The auto-elimination dialog's answer, as a request of its own: E01 alone, adjustments from common entry templates. */
    static void answerForE01(RptAdjustdListPlugin plugin, RecordingView view) {
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        param.setScope(1);
        param.setCreateAdjust(true);
        param.setCommonPaperSelected(true);
        // Cleared so that values cached by the earlier opening request are not reused by this one.
        ThreadCache.clear();
        plugin.closedCallBack(new ClosedCallBackEvent(view, "bcm_createautoelim", param));
    }

    /** The entry made from AT51: its name, status, source type and organisation, then per line (by account) group, account, debit/credit=amount, process, change type. */
    private static String made() {
        DynamicObject made = QueryServiceHelper.queryOne("bcm_rptadjust", "id,name,status,sourcetype,entity.number", new QFilter("extendfrom", "=", "AT51").toArray());
        StringBuilder out = new StringBuilder(made.getString("name") + " " + made.getString("status") + " " + made.getString("sourcetype") + " "
                + made.getString("entity.number") + ":");
        // Lines are sorted by account number, so 1122 is always printed before 2202.
        for (DynamicObject line : QueryServiceHelper.query("bcm_rptadjustdata", "account.number,debit,credit,summoney,groupnum,process.number,changetype.number",
                new QFilter("adjust", "=", made.getLong("id")).toArray(), "account.number")) {
            out.append(' ').append(line.getString("groupnum")).append(' ').append(line.getString("account.number")).append(' ').append(line.getBigDecimal("debit"))
                    .append('/').append(line.getBigDecimal("credit")).append('=').append(line.getBigDecimal("summoney")).append(' ').append(line.getString("process.number")).append(' ')
                    .append(line.getString("changetype.number")).append(';');
        }
        return out.toString();
    }

    /**
     * AT51's two rows of fixed amounts become entry "Receivables reclass_FY2026" of E01 (source: common entry template, group G1, the template's
     * process and change type), balanced, so audited; the progress record counts it. Each line's amount is signed by its account's direction:
     * the debit on receivables and the credit on payables (a credit-side account) are both +100.
     */
    @Test
    void autoEliminationMakesTheDistributedTemplatesEntryOnTheOrganisation() throws Exception {
        assertEquals("E01|Head office组织执行情况如下：共生成1条来源于普通分录底稿的调整类分录,",
                generate(sheet(new Object[] {1701L, "1122", 100, null}, new Object[] {1702L, "2202", null, 100})));
        // The credit line on 2202 shows 0/100.00 but a summoney of 100.00: the account's direction
        // turns the credit positive.
        assertEquals("Receivables reclass_FY2026 3 9 E01: G1 1122 100.00/0=100.00 RAdj CT01; G1 2202 0/100.00=100.00 RAdj CT01;", made());
    }

    /**
     * A debit row whose formula reads receivables of ERAdj from the cube (80, j13/autoelimcube.json) and a balancing credit row on payables:
     * the entry takes 80 on the debit side and the balancing row the group's difference on the credit side.
     */
    @Test
    void formulaRowTakesItsAmountFromTheCubeAndTheBalancingRowTheDifference() throws Exception {
        // The balancing row's credit is given as 0; the run replaces it with the difference, 80.
        generate(sheet(new Object[] {1701L, "1122", "=V(\"A.1122\",\"BP.ERAdj\")", null}, new Object[] {1702L, "2202", null, 0, true}), "autoelimcube.json");
        assertEquals("Receivables reclass_FY2026 3 9 E01: G1 1122 80.00/0=80.00 RAdj CT01; G1 2202 0/80.00=80.00 RAdj CT01;", made());
    }

    /** A balanced template whose rows don't balance and which has no balancing row: the entry is made but kept as a draft, not audited. */
    @Test
    void unbalancedRowsWithoutABalancingRowLeaveTheEntryADraft() throws Exception {
        generate(sheet(new Object[] {1701L, "1122", 100, null}, new Object[] {1702L, "2202", null, 60}));
        // Status 0 instead of 3 marks the draft. Both lines keep their own amounts, 100 and 60,
        // and no line is added to balance them.
        assertEquals("Receivables reclass_FY2026 0 9 E01: G1 1122 100.00/0=100.00 RAdj CT01; G1 2202 0/60.00=60.00 RAdj CT01;", made());
    }
}

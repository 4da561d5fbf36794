/*
 * Checks that a rule script's Journal.setAutoLink decides whether a submitted journal gets a
 * linked target line. One script template runs twice, with auto link on for R5 and off for R6, and
 * then the adjustment rows of entry source 4 and the heads' link creation types are read back.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: a rule script's Journal.setAutoLink (data j29/J34R_model with j29/J36_autolink: CT01, linkage LM1 from A1/CT01 to A2/CT01). */
class J36AutoLinkTest {

    @Test
    void aJournalSetToAutoLinkGetsTheTargetLineOfTheLinkageItsSourceLineMatchesAndOneNotSetNone() {
        // Loads the J34R model with the autolink fixture appended, so the script runs below see
        // linkage LM1.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_autolink"));
        // The first placeholder is the setAutoLink flag and the second the journal number given to
        // open; both lines are inserted with the same amount, 50.
        String write = "var j = new Journal(ctx); j.setAutoLink(%s); j.open('%s', 'Accrual', 'ATNone'); j.insert(50, 'Account@A1,ChangeType@CT01', 1, 'rent', '1');"
                + " j.insert(50, 'Account@A2,ChangeType@CT01', 1, 'rent', '1'); j.submit();";
        // An empty map means the run reported no error for its rule.
        assertEquals(Collections.emptyMap(), J36ScriptWriteTest.run(String.format(write, true, "R5")));
        assertEquals(Collections.emptyMap(), J36ScriptWriteTest.run(String.format(write, false, "R6")));
        // R5 (auto link): its source line A1/CT01 answered by LM1's target line on A2/CT01 (entry source 4), the head marked auto-created (2)
        assertEquals("[R5 A2 50/0 1-01 3470000000812]", QueryServiceHelper.query("bcm_rptadjustdata", "adjust.number,account.number,debit,credit,dseq,linksource",
                new QFilter("entrysource", "=", 4).toArray()).stream().map(d -> d.getString("adjust.number").substring(21) + " " + d.getString("account.number") + " "
                        + d.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/" + d.getBigDecimal("credit").stripTrailingZeros().toPlainString() + " "
                        + d.getString("dseq") + " " + d.getLong("linksource")).collect(Collectors.toList()).toString());
        // substring(21) drops the fixed-length prefix of a journal number, as
        // "R_JL_ERAdj_O1_202402_R1" becomes "R1"; only R5 may carry linkcreatetype 2, while R6
        // keeps 0.
        assertEquals("[R5 2, R6 0]", QueryServiceHelper.query("bcm_rptadjust", "number,linkcreatetype", new QFilter("number", "like", "R_JL_%").toArray()).stream()
                .map(d -> d.getString("number").substring(21) + " " + d.getString("linkcreatetype")).sorted().collect(Collectors.toList()).toString());
    }
}

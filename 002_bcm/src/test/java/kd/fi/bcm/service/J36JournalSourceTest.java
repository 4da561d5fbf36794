/*
 * Loads model J34R with the source-cell fixture and runs one script template twice. The first
 * target also names Process, a scope dimension, so the run is refused with an error under key 1L.
 * The second target, Account@A2 alone, succeeds, and its single saved line is then checked field
 * by field.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: a rule script's Journal.insert from source cells (data j29/J34R_model with j29/J36_srccell: O1's A1 of ERAdj, 80 in M_M02, 7 in M_M01). */
class J36JournalSourceTest {

    @Test
    void aJournalLineFromSourceCellsTakesTheScopesCellOntoTheTargetAccountAndATargetNamingAScopeDimensionIsRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_srccell"));
        // Source Account@A1, target filled in by %s, group '2'; only the target differs between
        // the two runs.
        String write = "var j = new Journal(ctx); j.open('R7', 'Accrual', 'ATNone'); j.insert('Account@A1', '%s', 1, 'copy', '2'); j.submit();";
        assertEquals("目标维度不能包含范围中的维度Process，请检查后重试", J36ScriptWriteTest.run(String.format(write, "Account@A2,Process@RAdj")).get(1L));
        assertEquals(Collections.emptyMap(), J36ScriptWriteTest.run(String.format(write, "Account@A2")));
        // FY2024/M_M02's 80 (not M_M01's 7) on A2, a credit account: a credit of 80 in group G2
        assertEquals("[A2 ERAdj M_M02 0/80 G2 copy]", QueryServiceHelper.query("bcm_rptadjustdata", "account.number,process.number,period.number,debit,credit,groupnum,description",
                new QFilter("adjust.number", "=", "R_JL_ERAdj_O1_202402_R7").toArray()).stream().map(d -> d.getString("account.number") + " "
                        + d.getString("process.number") + " " + d.getString("period.number") + " " + d.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/"
                        + d.getBigDecimal("credit").stripTrailingZeros().toPlainString() + " " + d.getString("groupnum") + " " + d.getString("description"))
                .collect(Collectors.toList()).toString());
    }
}

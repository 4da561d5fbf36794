/*
 * Loads model J34R with the source-cell fixture and runs a Journal script through
 * J36ScriptWriteTest.run, expecting an empty error map. It then lists each saved line of the
 * journal as account and group number, sorted, and checks which group each line was given.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: a journal from source cells without a group number beside a numbered line (data j29/J34R_model with j29/J36_srccell). */
class J36JournalGroupNumberTest {

    @Test
    void aSourceLineWithoutGroupNumberIsSubmittedInGroupOne() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_srccell"));
        // The first insert gives A1 a value of 50 in group '2'. The second copies from the A1
        // source cell onto A2 with no group argument, and the assert expects that line in group 1.
        assertEquals(Collections.emptyMap(), J36ScriptWriteTest.run("var j = new Journal(ctx); j.open('R7', 'Accrual', 'ATNone');"
                + " j.insert(50, 'Account@A1', 1, 'rent', '2'); j.insert('Account@A1', 'Account@A2', 1, 'copy'); j.submit();"));
        // Sorting the account/group strings makes the check independent of the order the query
        // returns rows.
        assertEquals("[A1 G2, A2 G1]", QueryServiceHelper.query("bcm_rptadjustdata", "account.number,groupnum",
                new QFilter("adjust.number", "=", "R_JL_ERAdj_O1_202402_R7").toArray()).stream()
                .map(d -> d.getString("account.number") + " " + d.getString("groupnum")).sorted().collect(Collectors.toList()).toString());
    }
}

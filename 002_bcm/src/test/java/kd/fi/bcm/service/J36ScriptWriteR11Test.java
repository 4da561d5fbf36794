package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: a rule script's Journal clears (J36ScriptWriteR10Test's model j29r3/J34R_model, O1's ERAdj of FY2024/M_M02). */
class J36ScriptWriteR11Test {

    private static int heads(String number) {
        return QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("number", "=", number).toArray()).size();
    }

    @Test
    void aClearRemovesTheRulesOwnJournalsAndASharedCopyOnlyWhenAsked() {
        // j29r11/J36_sharecopy: a journal shared into O1 (entrysource 1) with a rule-written row
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesR10Test.dataWith("j29r3", "J34R_model", "j29r11/J36_sharecopy"));
        String write = "var j = new Journal(ctx); j.open('R1', 'Accrual', 'ATNone'); j.insert(50, 'Account@A1', 1, 'rent', '1');"
                + " j.insert(50, 'Account@A2', 1, 'rent', '1'); j.submit();";
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run(write));
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run("new Journal(ctx).clear();"));
        assertEquals("0 1", heads("R_JL_ERAdj_O1_202402_R1") + " " + heads("SHR1"));
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run("new Journal(ctx).clear(true);"));
        assertEquals(0, heads("SHR1"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", 3470000000601L).toArray()).size());
    }
}

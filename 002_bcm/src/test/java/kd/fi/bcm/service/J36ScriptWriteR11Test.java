package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J36: a rule script's Journal clears and an extended set's column sum refusals (J36ScriptWriteR10Test's model j29/J34R_model, O1's ERAdj
 * of FY2024/M_M02).
 */
class J36ScriptWriteR11Test {

    private static int heads(String number) {
        return QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("number", "=", number).toArray()).size();
    }

    /** Each {arguments, message}: the rule script, the arguments put in, answers the message. */
    private static void assertRefused(String script, String[][] refusals) {
        for (String[] refusal : refusals) {
            assertEquals(refusal[1], J36ScriptWriteR10Test.run(String.format(script, refusal[0])).get(1L), refusal[0]);
        }
    }

    @Test
    void aClearRemovesTheRulesOwnJournalsAndASharedCopyOnlyWhenAsked() {
        // j29/J36_sharecopy: a journal shared into O1 (entrysource 1) with a rule-written row
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesR10Test.dataWith("j29", "J34R_model", "j29/J36_sharecopy"));
        String write = "var j = new Journal(ctx); j.open('R1', 'Accrual', 'ATNone'); j.insert(50, 'Account@A1', 1, 'rent', '1');"
                + " j.insert(50, 'Account@A2', 1, 'rent', '1'); j.submit();";
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run(write));
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run("new Journal(ctx).clear();"));
        assertEquals("0 1", heads("R_JL_ERAdj_O1_202402_R1") + " " + heads("SHR1"));
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run("new Journal(ctx).clear(true);"));
        assertEquals(0, heads("SHR1"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", 3470000000601L).toArray()).size());
    }

    @Test
    void anExtendedSetsColumnSumRefusesNoColumnAnUnknownColumnAndATextColumn() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesR10Test.dataWith("j29", "J34R_model", "j29/J36_banktext"));
        // a scope alone; an empty column; a column XD1 lacks; the text column bank (j29/J36_banktext)
        String[][] refusals = {{"null", "getColSumSet缺失求和字段参数"}, {"'', null", "getColSumSet方法必须指定空字段编码"},
            {"'nope', null", "XD1拓展数据集不包含nope字段"}, {"'bank', null", "getColSumSet求和字段的数据类型必须是默认、货币、数值或比例"}};
        assertRefused("var rs = getXDMSet('XD1'); rs.getColSumSet(%s);", refusals);
    }

    @Test
    void aJournalClearRefusesAFirstArgumentNotTheContextAndASecondNeitherCodeNorFlag() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        String noContext = "调整分录的clear函数缺失上下文维度组合参数ctx";
        String[][] refusals = {{"'x', 'R1'", noContext}, {"ctx, 5", "调整分录的clear函数参数类型错误，第二个参数必须为布尔值或字符串"},
            {"'R1', 'R1', true", noContext}, {"ctx, 5, true", "调整分录的clear函数参数类型错误，第二个参数必须为字符串，第三个参数必须为布尔值"}};
        assertRefused("new Journal(ctx).clear(%s);", refusals);
    }
}

/*
 * Runs rule scripts for O1's ERAdj process of FY2024/M_M02 in model J34R. The checks cover what
 * the scripts write to extended data and adjustment journals, and which arguments they refuse.
 * Each test first loads the model through the launcher, sometimes with extra records. It then
 * calls run, which wraps the script as rule 1 and returns a map from rule id to message. An empty
 * map means the rule succeeded, and a refusal appears under key 1. The outcome is then read
 * straight from bcm_extenddata, bcm_rptadjust and bcm_rptadjustdata.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * J36: rule scripts writing through the script objects: ExtendResultSet (data j29/J34R_model: XD1's rows B1 120.5, B2 30 of O1), Journal.
 * <p>
 * J36: a rule script's Journal clears and an extended set's column sum refusals (the same model j29/J34R_model, O1's ERAdj
 * of FY2024/M_M02).
 */
class J36ScriptWriteTest {

    /** The rule script run for O1's ERAdj (open to rules) of FY2024/M_M02: what each rule answered. */
    static java.util.Map<Long, String> run(String script) {
        // The parameter targets the model by its number J34R, the same number passed to the
        // execution call below.
        BizRuleExecParam param = new BizRuleExecParam("J34R");
        // Each pair gives a dimension's member id and number. Together they make the context ctx
        // that the script sees, and the journal numbers below are built from them.
        param.getCommonParam().addCommonParamPair("Entity", 3470000000101L, "O1").addCommonParamPair("Year", 3470000000121L, "FY2024")
                .addCommonParamPair("Period", 3470000000132L, "M_M02").addCommonParamPair("Scenario", 3470000000141L, "MRpt")
                .addCommonParamPair("Currency", 3470000000151L, "CNY").addCommonParamPair("Process", 3470000000161L, "ERAdj");
        // The single rule gets id 1, which is why every caller reads the answer with get(1L).
        param.setBizRuleList(Collections.singletonList(Pair.onePair(1L, script)));
        return OlapServiceHelper.excuteScript4ReportParams("J34R", Collections.singletonList(param), null);
    }

    @Test
    void aRuleScriptAddsToSetsAndDeletesExtendedDataRowsAndSavesThem() {
        // the bank column a text column (j29/J36_banktext)
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_banktext"));
        // Traced: B1's amount goes from 120.5 to 120.5 + 9.5 + 1 = 131 and its bank becomes B1X.
        // B2 is deleted, and one save writes all of this.
        String script = "var rs = getXDMSet('XD1'); rs.forEach(function(row) {"
                + " if (row.bank == 'B1') { rs.add(row, 'amount', 9.5); rs.add(row, 'amount', 1); rs.set(row, 'bank', 'B1X'); } else { rs.delete(row); } });"
                + " rs.save();";
        // adding to a text column is refused, nothing saved
        assertEquals("累加计算，仅支持数据类型的字段，包括默认、货币、数值和比例",
                run("var rs = getXDMSet('XD1'); rs.forEach(function(row) { rs.add(row, 'bank', 1); }); rs.save();").get(1L));
        assertEquals(Collections.emptyMap(), run(script));
        // Only B1's row, id 3470000000451, remains. stripTrailingZeros makes a stored 131.00 print
        // as 131.
        assertEquals("[3470000000451 B1X 131]", QueryServiceHelper.query("bcm_extenddata", "id,textext1,numext1", null).stream()
                .map(d -> d.getLong("id") + " " + d.getString("textext1") + " " + d.getBigDecimal("numext1").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString());
    }

    @Test
    void aRuleScriptAddsOntoAValueItSetBeforeAndSavesTheSum() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_banktext"));
        // A set followed by an add on the same row builds on the value just set: 5 + 1 = 6, not
        // 120.5 + 1.
        assertEquals(Collections.emptyMap(), run("var rs = getXDMSet('XD1'); rs.forEach(function(row) {"
                + " if (row.bank == 'B1') { rs.set(row, 'amount', 5); rs.add(row, 'amount', 1); } }); rs.save();"));
        // Sorting removes any dependence on query order. B2 keeps its 30 because the script only
        // touches B1.
        assertEquals("[B1 6, B2 30]", QueryServiceHelper.query("bcm_extenddata", "textext1,numext1", null).stream()
                .map(d -> d.getString("textext1") + " " + d.getBigDecimal("numext1").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void aRuleScriptsYearlyJournalAndTheClearOfOneJournalCodeAndAGroupNumberBelowOneRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // %1$s and %2$s reuse the first two arguments, so both inserts share the amount and the
        // group number. The journal number R_JL_ERAdj_O1_202402_R1 is made from process, entity,
        // period and code.
        String write = "var j = new Journal(ctx); j.open('R1', 'Accrual', 'ATNone'); j.insert(%s, 'Account@A1', 1, 'rent', '%s');"
                + " j.insert(%1$s, 'Account@A2', 1, 'rent', '%2$s'); j.submit();";
        // A group number of 0 is refused; 1 is accepted on the next run.
        assertEquals("分组编号[0]错误，只允许大于0的整数", run(String.format(write, 50, 0)).get(1L));
        assertEquals(Collections.emptyMap(), run(String.format(write, 50, 1)));
        QFilter r1 = new QFilter("number", "=", "R_JL_ERAdj_O1_202402_R1");
        // The journal type is read from this row fetched before the second run, and it stays valid
        // because the R3 run writes a separate journal.
        DynamicObject written = QueryServiceHelper.queryOne("bcm_rptadjust", "id,journaltype", r1.toArray());
        long bill = written.getLong("id");
        // open: a journal of its period (type 1); openContinue: one carried by year (type 4)
        assertEquals(Collections.emptyMap(), run(String.format(write, 50, 1).replace("j.open('R1'", "j.openContinue('R3'")));
        assertEquals("1 4", written.getString("journaltype") + " " + QueryServiceHelper.queryOne("bcm_rptadjust", "journaltype",
                new QFilter("number", "=", "R_JL_ERAdj_O1_202402_R3").toArray()).getString("journaltype"));
        // The two inserts give R1 exactly two data rows.
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", bill).toArray()).size());
        // clear with a code removes only that code's head and rows. The following checks show R1
        // gone and R3 kept.
        assertEquals(Collections.emptyMap(), run("new Journal(ctx).clear('R1');"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", r1.toArray()).size());
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", bill).toArray()).size());
        // the other journal of the rule kept
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("number", "=", "R_JL_ERAdj_O1_202402_R3").toArray()).size());
    }

    @Test
    void aJournalOfChosenDirectionsTakesDebitOrCreditFromTheFactorAloneAndRefusesAnyOtherFactor() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // With setCustomDC(true) the factor alone fixes the side: 1 means debit, -1 means credit,
        // and 2 is refused.
        String write = "var j = new Journal(ctx); j.setCustomDC(true); j.open('R2', 'Reclass', 'ATNone');"
                + " j.insert(50, 'Account@A2', %s); j.insert(50, 'Account@A1', -1); j.submit();";
        assertEquals("规则生成自定义借贷方向的分录时，factor参数只能输入1（借方）或-1（贷方）", run(String.format(write, 2)).get(1L));
        assertEquals(Collections.emptyMap(), run(String.format(write, 1)));
        // A2, a credit account, on the debit side; A1, a debit account, on the credit side
        long bill = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("number", "=", "R_JL_ERAdj_O1_202402_R2").toArray()).getLong("id");
        // With factor 1, A2 gets debit 50 and credit 0, and A1 gets credit 50 through factor -1,
        // whatever each account's own direction is.
        assertEquals("[A1 0 50, A2 50 0]", QueryServiceHelper.query("bcm_rptadjustdata", "account.number,debit,credit", new QFilter("adjust", "=", bill).toArray())
                .stream().map(d -> d.getString("account.number") + " " + d.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " "
                        + d.getBigDecimal("credit").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList()).toString());
    }

    /**
     * Counts journal heads with the given number. It returns 0 once a clear has removed them.
     */
    private static int heads(String number) {
        return QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("number", "=", number).toArray()).size();
    }

    /** Each {arguments, message}: the rule script, the arguments put in, answers the message. */
    private static void assertRefused(String script, String[][] refusals) {
        // Each case's arguments are formatted into the script and used as the assertion message,
        // so a failing case names itself.
        for (String[] refusal : refusals) {
            assertEquals(refusal[1], run(String.format(script, refusal[0])).get(1L), refusal[0]);
        }
    }

    @Test
    void aClearRemovesTheRulesOwnJournalsAndASharedCopyOnlyWhenAsked() {
        // j29/J36_sharecopy: a journal shared into O1 (entrysource 1) with a rule-written row
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_sharecopy"));
        String write = "var j = new Journal(ctx); j.open('R1', 'Accrual', 'ATNone'); j.insert(50, 'Account@A1', 1, 'rent', '1');"
                + " j.insert(50, 'Account@A2', 1, 'rent', '1'); j.submit();";
        // The rule writes R1 beside the shared copy SHR1 that was loaded from J36_sharecopy.
        assertEquals(Collections.emptyMap(), run(write));
        // clear() with no arguments removes the rule's own R1 but keeps SHR1, as the "0 1" check
        // shows.
        assertEquals(Collections.emptyMap(), run("new Journal(ctx).clear();"));
        assertEquals("0 1", heads("R_JL_ERAdj_O1_202402_R1") + " " + heads("SHR1"));
        // clear(true) also removes the shared copy, together with its rule-written row on adjust
        // 3470000000601.
        assertEquals(Collections.emptyMap(), run("new Journal(ctx).clear(true);"));
        assertEquals(0, heads("SHR1"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", 3470000000601L).toArray()).size());
    }

    @Test
    void anExtendedSetsColumnSumRefusesNoColumnAnUnknownColumnAndATextColumn() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J36_banktext"));
        // a scope alone; an empty column; a column XD1 lacks; the text column bank (j29/J36_banktext)
        String[][] refusals = {{"null", "getColSumSet缺失求和字段参数"}, {"'', null", "getColSumSet方法必须指定空字段编码"},
            {"'nope', null", "XD1拓展数据集不包含nope字段"}, {"'bank', null", "getColSumSet求和字段的数据类型必须是默认、货币、数值或比例"}};
        assertRefused("var rs = getXDMSet('XD1'); rs.getColSumSet(%s);", refusals);
    }

    @Test
    void aJournalClearRefusesAFirstArgumentNotTheContextAndASecondNeitherCodeNorFlag() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        String noContext = "调整分录的clear函数缺失上下文维度组合参数ctx";
        // A first argument that is not ctx gives the same no-context message with two or three
        // arguments. A wrong second argument type gives its own message for each form.
        String[][] refusals = {{"'x', 'R1'", noContext}, {"ctx, 5", "调整分录的clear函数参数类型错误，第二个参数必须为布尔值或字符串"},
            {"'R1', 'R1', true", noContext}, {"ctx, 5, true", "调整分录的clear函数参数类型错误，第二个参数必须为字符串，第三个参数必须为布尔值"}};
        assertRefused("new Journal(ctx).clear(%s);", refusals);
    }
}

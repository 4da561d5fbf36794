package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J13 RptAdjustOffsetPlugin: the entry page (J13OffsetSheetsTest.offsetDraft) of saved entry 2601, its stored line loaded into the sheet. */
class J13OffsetRecollectTest {

    /** The entry page on that data, its own model as it caches it on opening given the saved entry's id (a saved entry's page holds it), then the steps. */
    static String savedEntryPage(Path data, long id, String... steps) throws Exception {
        // This overload only sets the id; callers that need more, such as
        // J13OffsetCurrencySetTest, pass their own change.
        return savedEntryPage(data, saved -> saved.setId(id), steps);
    }

    /** The same, the cached model changed first (its id, the sheet's dimensions). */
    static String savedEntryPage(Path data, Consumer<AdjustModel> change, String... steps) throws Exception {
        // The first run has no steps: it only lets the page build and cache its own model from the
        // draft parameters.
        String first = J13OffsetSheetsTest.offsetDraft(data);
        // The serialized model runs from the end of the marker to the next newline.
        int at = first.indexOf("pageCache.put: adjust_model = ") + "pageCache.put: adjust_model = ".length();
        AdjustModel saved = ObjectSerialUtil.deSerializedBytes(first.substring(at, first.indexOf('\n', at)));
        change.accept(saved);
        String[] all = new String[steps.length + 1];
        // The cache step comes first, so the changed model is in place before any of the given
        // steps runs.
        all[0] = "cache:adjust_model=" + ObjectSerialUtil.toByteSerialized(saved);
        System.arraycopy(steps, 0, all, 1, steps.length);
        return J13OffsetSheetsTest.offsetDraft(data, all);
    }

    /**
     * btn_recollectdata: the line's stored rule V(E01, cash 1001, ..., ERAdj) is worked out again on the cube (25, j13/recollect.json), so
     * the debit of 10 the line was saved with becomes 25.00 (the page's debit total), and the page says the fetch succeeded.
     */
    @Test
    void recollectReadsTheLinesRuleAgainFromTheCube() throws Exception {
        String out = savedEntryPage(J08Data.join("../../../../" + J13OffsetSheetsTest.model1001(), "../j13/recollect.json"), 2601L, "item:btn_recollectdata");
        // Before the fetch, the line still shows the saved 10 in columns 11 and 9 and its account
        // as Cash|1001. This makes the 25.00 below the result of the recollect, not the loaded
        // value.
        assertTrue(out.contains("{r=1, c=4, v=Cash|1001}, ") && out.contains("{r=1, c=11, v=10}, {r=1, c=9, v=10}, "), out);
        // Searching from the last effectRow put makes sure the 25.00 checked is the total cached
        // after the fetch, not one cached while the line loaded.
        int fetched = out.lastIndexOf("pageCache.put: effectRow = ");
        assertTrue(fetched > 0 && out.indexOf("pageCache.put: debit_total = 25.00\n", fetched) > 0, out);
        assertTrue(out.endsWith("showSuccessNotification: 重新取数成功。\n"), out);
    }

    /** recollect on the line whose stored rule is changed by the given function; the page's debit total after the fetch. */
    private static String recollectedDebit(java.util.function.UnaryOperator<String> rule) throws Exception {
        Path data = J08Data.join("../../../../" + J13OffsetSheetsTest.model1001(), "../j13/recollect.json");
        com.alibaba.fastjson.JSONObject records = J08Data.read(data);
        com.alibaba.fastjson.JSONObject line = records.getJSONArray("bcm_rptadjustdata").stream().map(com.alibaba.fastjson.JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == 2611).findFirst().get();
        line.put("ruleexpr", rule.apply(line.getString("ruleexpr")));
        java.nio.file.Files.write(data, records.toJSONString().getBytes("UTF-8"));
        String out = savedEntryPage(data, 2601L, "item:btn_recollectdata");
        String total = "pageCache.put: debit_total = ";
        int at = out.lastIndexOf(total);
        // If no debit total was cached after the last effectRow put, the whole output is returned,
        // so the caller's equals check fails and prints it.
        return at < out.lastIndexOf("pageCache.put: effectRow = ") ? out : out.substring(at + total.length(), out.indexOf('\n', at));
    }

    /**
     * The same rule with the entity's short number written in lower case, as the formula check takes it, and after the account (checks and
     * sorts are cached by the lower-cased text, so the rule must differ from the one above), is worked out the same (25.00).
     */
    @Test
    void recollectReadsARuleWhoseDimensionIsWrittenInLowerCase() throws Exception {
        // The entity and account terms swap places, and the entity prefix is lower-cased:
        // "E.E01","A.1001" becomes "A.1001","e.E01".
        String debit = recollectedDebit(r -> r.replace("\"E.E01\",\"A.1001\"", "\"A.1001\",\"e.E01\""));
        assertTrue("25.00".equals(debit), debit);
    }

    /** A rule MONTH of a period text gives that period's number: 2 for period 2, not the quarter's last month 6. */
    @Test
    void recollectWorksOutMonthOfAPeriodTextAsThatPeriod() throws Exception {
        // The whole rule is replaced, so the debit total is just the function's value: 2 for
        // period 2, cached as 2.00.
        String debit = recollectedDebit(r -> "MONTH(\"2026年2期\")");
        assertTrue("2.00".equals(debit), debit);
    }

    /** A rule NUMBERVALUE with a comma as decimal separator reads "12,5" as 12.5. */
    @Test
    void recollectWorksOutNumberValueWithItsDecimalSeparator() throws Exception {
        String debit = recollectedDebit(r -> "NUMBERVALUE(\"12,5\",\",\")");
        assertTrue("12.50".equals(debit), debit);
    }
}

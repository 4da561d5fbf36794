/*
 * Drives the currency-conversion dialog on saved entry 2602 and checks the values written back to
 * row 1 of the sheet. cvtPage opens the page through J13OffsetRecollectTest.savedEntryPage: it
 * first changes the cached AdjustModel to carry id 2602 and an extra ChangeType spread dimension,
 * then answers the dialog with currency 1802. Both tests expect the same single updataValue call,
 * so the old credit of the second data set must leave no trace in it.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;

/** J13 RptAdjustOffsetPlugin btn_cvtcurrencyset on saved entry 2602 (j13/cvtcurrency.json), its sheet with a ChangeType column. */
class J13OffsetCurrencySetTest {

    /**
     * The line's 10 was typed in dollars (converted-before debit): picking USD converts it at the rate of the preset rate scheme found for
     * the account (average, exchange 2) and change type (EndingBalance) of the row, USD -> CNY 7.1, so rate 7.1, debit and amount 71.00.
     * The currency columns are named from the entry's merge org, as they were built (AdjustModelUtil.setCvtColumnTextByMultipleCurrency).
     */
    @Test
    void pickedCurrencyConvertsTheLineAtItsAccountsRate() throws Exception {
        String out = cvtPage("../j13/cvtcurrency.json");
        // Row 1 gets the rate 7.1, twice 10 × 7.1 = 71.00 (the debit and the amount), and one cell
        // set to null.
        assertTrue(out.contains("\nclient.invokeControlMethod: adjustreport.updataValue[[{r=1, c=12, v=71.00}, {r=1, c=10, v=71.00}, {r=1, c=11, v=null}, {r=1, c=9, v=7.1}]]\n"), out);
    }

    /**
     * The same line also holding an old credit of 5 (j13/cvtcurrency-stalecredit.json): the credit is cleared with the conversion, so its
     * converted-before debit stays 10 and no converted-before credit is derived from the old credit.
     */
    @Test
    void pickedCurrencyClearsTheOldCreditOfTheLine() throws Exception {
        String out = cvtPage("../j13/cvtcurrency.json", "../j13/cvtcurrency-stalecredit.json");
        assertTrue(out.contains("\nclient.invokeControlMethod: adjustreport.updataValue[[{r=1, c=12, v=71.00}, {r=1, c=10, v=71.00}, {r=1, c=11, v=null}, {r=1, c=9, v=7.1}]]\n"), out);
    }

    /**
     * Joins the model-1001 resources and then the given ones, in that order, and opens the saved
     * entry page on the result.
     */
    private static String cvtPage(String... resources) throws Exception {
        String[] all = new String[resources.length + 1];
        all[0] = "../../../../" + J13OffsetSheetsTest.model1001();
        System.arraycopy(resources, 0, all, 1, resources.length);
        return J13OffsetRecollectTest.savedEntryPage(J08Data.join(all),
                saved -> {
                    // The id makes the cached model stand for entry 2602. The ChangeType dimension
                    // gets seq 3, after Entity (1) and Account (2) from offsetDraft, which gives
                    // the sheet the change-type column that the rate lookup reads.
                    saved.setId(2602L);
                    Dimension dim = new Dimension();
                    dim.setId(2010L);
                    dim.setNumber("ChangeType");
                    dim.setName("ChangeType");
                    dim.setDataEntityNumber("bcm_dimension");
                    dim.setMemberEntityNumber("bcm_changetypemembertree");
                    SpreadDimensionEntry entry = new SpreadDimensionEntry(saved);
                    entry.setSeq(3);
                    entry.setDimension(dim);
                    entry.setNumber("ChangeType");
                    saved.getSpreadDimensionEntries().add(entry);
                }, "closed:btn_cvtcurrencyset=record:bcm_currencymembertree:1802");
    }
}

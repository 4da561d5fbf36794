/*
 * Checks that the offset-entry page refuses to remove a row from a saved entry once that entry is
 * submitted or audited. The page helper opens the page through j08's package-private
 * savedEntryPage. It passes a change that gives the saved model id 2601 and the wanted status, and
 * a spread step that removes row 1. The test builds the data set once and opens the page twice,
 * once per status. Each time it reads the host's printed output for the status's tip and for any
 * row deletion.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.j08.J08Data;

/**
 * J13 (AbstractAdjustBasePlugin.RemoveOrAddRowCol, through RptAdjustOffsetPlugin): rows of a submitted or audited entry are not removed.
 * The page is opened as j08's J13OffsetRecollectTest.savedEntryPage opens it (package-private, reached by reflection).
 */
class J13OffsetLockedTest {

    private static String page(Path data, String status) throws Exception {
        // The parameter types must match savedEntryPage exactly, and setAccessible is needed
        // because the method is package-private in another package.
        Method m = Class.forName("kd.fi.bcm.j08.J13OffsetRecollectTest").getDeclaredMethod("savedEntryPage", Path.class, Consumer.class, String[].class);
        m.setAccessible(true);
        // The consumer is applied to the saved model before the page opens, so the page sees entry
        // 2601 with the given status.
        Consumer<AdjustModel> change = saved -> {
            saved.setId(2601L);
            saved.setStatus(status);
        };
        // A null receiver works only because savedEntryPage is static; the String it returns is
        // the host's output.
        return (String) m.invoke(null, data, change, new String[] {"spread:REMOVE_ROW=[1]"});
    }

    /** Saved entry 2601 handed as submitted (4), then as audited (3): removing its entry row is refused with the status's tip, no row deleted. */
    @Test
    void rowOfASubmittedOrAuditedEntryStays() throws Exception {
        Method model = Class.forName("kd.fi.bcm.j08.J13OffsetSheetsTest").getDeclaredMethod("model1001");
        model.setAccessible(true);
        // The model file name returned by model1001 is joined behind a relative prefix, then the
        // j13 recollect and viewadjust files are added on top.
        Path data = J08Data.join("../../../../" + model.invoke(null), "../j13/recollect.json", "../j13/viewadjust.json");
        // Status "4" must give the submitted tip, and status "3" below must give the audited tip.
        String out = page(data, "4");
        assertTrue(out.contains("showTipNotification: 当前分录已提交，不能进行此项操作。\n"), out);
        assertFalse(out.contains("adjustreport.deleteRow["), out);
        out = page(data, "3");
        assertTrue(out.contains("showTipNotification: 当前分录已审核，不能进行此项操作。\n"), out);
        assertFalse(out.contains("adjustreport.deleteRow["), out);
    }
}

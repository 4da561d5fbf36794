package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J12 round 12 (third wave): a client row insert (spread ADD_ROW) in the working paper designer, applied to the server sheet by the
 * page's spread action service (SpreadDataModel) before WorkPaperTemplatePlugin's after-listener moves the layout, on the layout of
 * J12WorkingPapersR7Test.designer (header row 2, members on rows 3 and 4 of column A).
 */
class J12WorkPaperDesignR12cTest {

    /** A row inserted at row 1 (above the layout) moves the row dimension's header and its member cells down together. */
    @Test
    void aRowAboveTheLayoutMovesHeaderAndMembers() throws Exception {
        String out = J12WorkingPapersR7Test.designer("Accounts", "spread:ADD_ROW=[0]", "item:btn_numname").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(out.contains("client.invokeControlMethod: template_spread.insertRow[{status=true, data=[0]}]\n"), out);
        assertTrue(out.endsWith("template_spread.updataValue[[{r=2, v=Account Accounts, c=0}, {r=3, v=ANone None, c=0}, {r=4, v=1001 Cash, c=0}]]\n"), out);
    }

    /** A row inserted between the members (at row 4) stays empty: the header keeps its row, the second member moves to row 5. */
    @Test
    void aRowBetweenTheMembersStaysEmpty() throws Exception {
        String out = J12WorkingPapersR7Test.designer("Accounts", "spread:ADD_ROW=[3]", "item:btn_numname").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(out.endsWith("template_spread.updataValue[[{r=1, v=Account Accounts, c=0}, {r=2, v=ANone None, c=0}, {r=4, v=1001 Cash, c=0}]]\n"), out);
    }
}

package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J12 round 12: the working paper designer's column insert and delete (spread ADD_COL / REMOVE_COL, WorkPaperTemplatePlugin
 * operationCheck and invokeAddOrRemove) and its report information formula (btn_newrptinfo) on the layout of J12WorkingPapersR7Test.designer (row members in column A, the Amount column B).
 */
class J12WorkPaperDesignR12Test {

    /**
     * Deleting column B (inside the layout) is refused; a column inserted at A (the row members' column) is sent to the client and
     * moves the layout one column right, so column C is now inside it and its delete refused, and the row dimension's header and members are shown in column B.
     */
    @Test
    void columnsInsideTheLayoutAreKeptAndAnInsertMovesTheLayout() throws Exception {
        String out = J12WorkingPapersR7Test.designer("Accounts", "spread:REMOVE_COL=[1]", "spread:ADD_COL=[0]", "spread:REMOVE_COL=[2]", "item:btn_numname");
        out = out.replaceAll("(?m)^pageCache\\.put: .*\n", "");
        String refused = "showTipNotification: 数据区域和行维区域不允许增删列。\n";
        assertTrue(out.contains(refused + "client.invokeControlMethod: template_spread.insertCol[{status=true, data=[0]}]\n"
                + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"
                + refused + "setValue: showtype = btn_numname\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Accounts, c=1}, {r=2, v=ANone None, c=1}, {r=3, v=1001 Cash, c=1}]]\n"), out);
        assertTrue(!out.contains("template_spread.deleteCol"), out);
    }

    /** A column outside the layout (K) is deleted: the client is told and asked for its formulas again. */
    @Test
    void aColumnOutsideTheLayoutIsDeleted() throws Exception {
        assertTrue(J12WorkingPapersR7Test.designer("Accounts", "spread:REMOVE_COL=[10]").replaceAll("(?m)^pageCache\\.put: .*\n", "")
                .endsWith("client.invokeControlMethod: template_spread.deleteCol[{status=true, data=[10]}]\n"
                        + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"));
    }

    /** btn_newrptinfo on a cell of the layout's data area (B3) is refused: report information goes outside it. */
    @Test
    void reportInformationIsRefusedInTheDataArea() throws Exception {
        assertTrue(J12WorkingPapersR7Test.designer("Accounts", "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:btn_newrptinfo")
                .endsWith("showTipNotification: 数据区域不能录入报表信息。\n"));
    }
}

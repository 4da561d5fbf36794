/*
 * Exercises the working paper designer's row and column edits, its report information button and
 * its column moves. The layout is the one J12WorkingPapersTest.designer answers: header on row 2,
 * row members down column A, data area B3:C4. Each test plays the client's spread events as steps
 * and strips the pageCache.put lines, so the expected text holds only client calls and
 * notifications in order. An insert or delete that touches the layout is refused with one tip. An
 * accepted one is echoed to the client along with a request for the sheet's formulas. Moves use a
 * two-column copy of the paper sheet built with SpreadManager.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J12: the working paper designer's row and column inserts, deletes and moves, and its report information formula. */
class J12WorkPaperDesignTest {

    // J12: the working paper designer's column insert and delete (spread ADD_COL / REMOVE_COL, WorkPaperTemplatePlugin
    // operationCheck and invokeAddOrRemove) and its report information formula (btn_newrptinfo) on the layout of J12WorkingPapersTest.designer (row members in column A, the Amount column B).
    /**
     * Deleting column B (inside the layout) is refused; a column inserted at A (the row members' column) is sent to the client and
     * moves the layout one column right, so column C is now inside it and its delete refused, and the row dimension's header and members are shown in column B.
     */
    @Test
    void columnsInsideTheLayoutAreKeptAndAnInsertMovesTheLayout() throws Exception {
        // In order: delete B (refused), insert at A (accepted, layout shifts right), delete
        // zero-based column 2, i.e. C, now inside the layout (refused), then btn_numname to print
        // the row members.
        String out = J12WorkingPapersTest.designer("Accounts", "spread:REMOVE_COL=[1]", "spread:ADD_COL=[0]", "spread:REMOVE_COL=[2]", "item:btn_numname");
        // pageCache.put lines are dropped so the expected text covers only client calls and
        // notifications.
        out = out.replaceAll("(?m)^pageCache\\.put: .*\n", "");
        // The same tip is raised for every refused column insert or delete.
        String refused = "showTipNotification: 数据区域和行维区域不允许增删列。\n";
        // After the insert the header and members are written at c=1 (column B) instead of c=0.
        assertTrue(out.contains(refused + "client.invokeControlMethod: template_spread.insertCol[{status=true, data=[0]}]\n"
                + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"
                + refused + "setValue: showtype = btn_numname\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Accounts, c=1}, {r=2, v=ANone None, c=1}, {r=3, v=1001 Cash, c=1}]]\n"), out);
        // Neither refused delete reached the client.
        assertTrue(!out.contains("template_spread.deleteCol"), out);
    }

    /** A column outside the layout (K) is deleted: the client is told and asked for its formulas again. */
    @Test
    void aColumnOutsideTheLayoutIsDeleted() throws Exception {
        // Zero-based column 10 (K) lies right of the layout's last column C, so its delete passes
        // through.
        assertTrue(J12WorkingPapersTest.designer("Accounts", "spread:REMOVE_COL=[10]").replaceAll("(?m)^pageCache\\.put: .*\n", "")
                .endsWith("client.invokeControlMethod: template_spread.deleteCol[{status=true, data=[10]}]\n"
                        + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"));
    }

    /** btn_newrptinfo on a cell of the layout's data area (B3) is refused: report information goes outside it. */
    @Test
    void reportInformationIsRefusedInTheDataArea() throws Exception {
        // Zero-based row 2, column 1 is B3, the data area's first cell.
        assertTrue(J12WorkingPapersTest.designer("Accounts", "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:btn_newrptinfo")
                .endsWith("showTipNotification: 数据区域不能录入报表信息。\n"));
    }

    // J12: the working paper designer's rules on row and column inserts and deletes without a layout and at the row
    // members' column (WorkPaperTemplatePlugin operationCheck / isAllowDo), and its column moves (context-menu items moveForwards /
    // moveBackwards: refused with debit/credit columns, kept inside the layout).
    private static final String OPEN = WorkPaperTemplatePlugin.class.getName();

    /** Without a layout a column insert is refused while a row insert goes to the client; with one, the row members' column (A) is not deleted but a row inside the layout is. */
    @Test
    void columnsNeedALayoutAndKeepTheRowMembersRowsDoNot() throws Exception {
        String refused = "showTipNotification: 数据区域和行维区域不允许增删列。\n";
        // Without a callBack4DimSetting answer the template has no area. The column insert at 3 is
        // refused while the row insert at 1 passes.
        String bare = Launcher.run("form", "bcm_wptemplate", OPEN, "data:" + J08Data.model(), "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")), "field:showtype=text",
                "spread:ADD_COL=[3]", "spread:ADD_ROW=[1]").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(bare.endsWith(refused + "client.invokeControlMethod: template_spread.insertRow[{status=true, data=[1]}]\n"
                + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"), bare);
        // With the layout, deleting column 0 (the row members' column A) is refused, while
        // deleting zero-based row 2 (row 3, inside the layout) is sent to the client.
        String laid = designer(J08Data.paperSheet(false), "spread:REMOVE_COL=[0]", "spread:REMOVE_ROW=[2]");
        assertTrue(laid.endsWith(refused + "client.invokeControlMethod: template_spread.deleteRow[{status=true, data=[2]}]\n"
                + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"), laid);
    }

    /**
     * Two columns (Amount B, Budget C): B moved right swaps the headers and selects C; moved right again nothing moves (end of the list);
     * moved left from C restores the order. A selection outside the layout (D) moves nothing; a paper with debit/credit columns is refused.
     */
    @Test
    void columnsMoveInsideTheLayout() throws Exception {
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(J08Data.paperSheet(false));
        // Sets the sheet's first area to B3:C4 so both columns below are inside it.
        sm.getAreaManager().getPostionInfoSet().iterator().next().setAreaRange("B3:C4");
        // The paper's column list, Base64-serialized into the sheet's column_list: Amount at index
        // 1 and Budget at index 2.
        sm.getBook().getSheet(0).putUserObject("column_list", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(
                new Column("col_defined_0", "Amount", 1, false, null, false), new Column("col_defined_1", "Budget", 2, false, null, false)))));
        // Back to JSON, as the designer takes the sheet as a string.
        String two = JsonSerializerUtil.toJson(sm);
        // The designer adds this context menu item on opening, so every expected tail here starts
        // with it.
        String menu = "client.invokeControlMethod: template_spread.addContextMenuItems[[{name=insertFormulaCol, workArea=[colHeader], text=插入公式列}]]\n";
        // B2 selected. The first moveBackwards swaps B and C and selects c=2, resending the row
        // members too. The second adds no output. moveForwards moves back and selects c=1.
        String out = designer(two, "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:moveBackwards", "invoke:moveBackwards", "invoke:moveForwards");
        assertTrue(out.endsWith(menu + "client.invokeControlMethod: template_spread.setSelections[{cc=1, rc=1, r=1, c=2}]\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Accounts, c=0}, {r=1, v=Budget, c=1}, {r=1, v=Amount, c=2}, "
                + "{r=2, v=1001 1001, c=0}, {r=3, v=ANone ANone, c=0}]]\n"
                + "client.invokeControlMethod: template_spread.setSelections[{cc=1, rc=1, r=1, c=1}]\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Amount, c=1}, {r=1, v=Budget, c=2}]]\n"), out);
        // D (zero-based column 3) is outside the layout, so only the menu appears.
        out = designer(two, "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[3]}", "invoke:moveForwards");
        assertTrue(out.endsWith(menu), out);
        // paperSheet(true) holds debit/credit columns, so the move is refused.
        out = designer(J08Data.paperSheet(true), "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:moveBackwards");
        assertTrue(out.endsWith(menu + "showTipNotification: 存在借贷列，需在页面布局中调整组件顺序。\n"), out);
    }

    /** The designer of WP01 with the layout of J12WorkingPapersTest.designer (B3:C4, rows the children of the Account root) on the given sheet, then the steps. */
    private static String designer(String sheet, String... steps) throws Exception {
        return J12WorkingPapersTest.designerOn("Accounts", sheet, steps).replaceAll("(?m)^pageCache\\.put: .*\n", "");
    }

    // J12: a client row insert (spread ADD_ROW) in the working paper designer, applied to the server sheet by the
    // page's spread action service (SpreadDataModel) before WorkPaperTemplatePlugin's after-listener moves the layout, on the layout of
    // J12WorkingPapersTest.designer (header row 2, members on rows 3 and 4 of column A).
    /** A row inserted at row 1 (above the layout) moves the row dimension's header and its member cells down together. */
    @Test
    void aRowAboveTheLayoutMovesHeaderAndMembers() throws Exception {
        // An insert at index 0 shifts the header from r=1 to r=2 and the members from r=2, 3 to
        // r=3, 4.
        String out = J12WorkingPapersTest.designer("Accounts", "spread:ADD_ROW=[0]", "item:btn_numname").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(out.contains("client.invokeControlMethod: template_spread.insertRow[{status=true, data=[0]}]\n"), out);
        assertTrue(out.endsWith("template_spread.updataValue[[{r=2, v=Account Accounts, c=0}, {r=3, v=ANone None, c=0}, {r=4, v=1001 Cash, c=0}]]\n"), out);
    }

    /** A row inserted between the members (at row 4) stays empty: the header keeps its row, the second member moves to row 5. */
    @Test
    void aRowBetweenTheMembersStaysEmpty() throws Exception {
        // An insert at index 3 leaves r=1 and r=2 as they were. The member on r=3 moves to r=4,
        // leaving r=3 empty.
        String out = J12WorkingPapersTest.designer("Accounts", "spread:ADD_ROW=[3]", "item:btn_numname").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(out.endsWith("template_spread.updataValue[[{r=1, v=Account Accounts, c=0}, {r=2, v=ANone None, c=0}, {r=4, v=1001 Cash, c=0}]]\n"), out);
    }
}

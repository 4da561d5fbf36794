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

/**
 * J12 round 12 (second wave): the working paper designer's rules on row and column inserts and deletes without a layout and at the row
 * members' column (WorkPaperTemplatePlugin operationCheck / isAllowDo), and its column moves (context-menu items moveForwards /
 * moveBackwards: refused with debit/credit columns, kept inside the layout).
 */
class J12WorkPaperDesignR12bTest {

    private static final String OPEN = WorkPaperTemplatePlugin.class.getName();

    /** Without a layout a column insert is refused while a row insert goes to the client; with one, the row members' column (A) is not deleted but a row inside the layout is. */
    @Test
    void columnsNeedALayoutAndKeepTheRowMembersRowsDoNot() throws Exception {
        String refused = "showTipNotification: 数据区域和行维区域不允许增删列。\n";
        String bare = Launcher.run("form", "bcm_wptemplate", OPEN, "data:" + J08Data.model(), "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")), "field:showtype=text",
                "spread:ADD_COL=[3]", "spread:ADD_ROW=[1]").replaceAll("(?m)^pageCache\\.put: .*\n", "");
        assertTrue(bare.endsWith(refused + "client.invokeControlMethod: template_spread.insertRow[{status=true, data=[1]}]\n"
                + "client.invokeControlMethod: template_spread.getFormula[{si=0, options=all, callback=invokeAction, invokemethod=updateFormula}]\n"), bare);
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
        sm.getAreaManager().getPostionInfoSet().iterator().next().setAreaRange("B3:C4");
        sm.getBook().getSheet(0).putUserObject("column_list", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(
                new Column("col_defined_0", "Amount", 1, false, null, false), new Column("col_defined_1", "Budget", 2, false, null, false)))));
        String two = JsonSerializerUtil.toJson(sm);
        String menu = "client.invokeControlMethod: template_spread.addContextMenuItems[[{name=insertFormulaCol, workArea=[colHeader], text=插入公式列}]]\n";
        String out = designer(two, "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:moveBackwards", "invoke:moveBackwards", "invoke:moveForwards");
        assertTrue(out.endsWith(menu + "client.invokeControlMethod: template_spread.setSelections[{cc=1, rc=1, r=1, c=2}]\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Accounts, c=0}, {r=1, v=Budget, c=1}, {r=1, v=Amount, c=2}, "
                + "{r=2, v=1001 1001, c=0}, {r=3, v=ANone ANone, c=0}]]\n"
                + "client.invokeControlMethod: template_spread.setSelections[{cc=1, rc=1, r=1, c=1}]\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Amount, c=1}, {r=1, v=Budget, c=2}]]\n"), out);
        out = designer(two, "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[3]}", "invoke:moveForwards");
        assertTrue(out.endsWith(menu), out);
        out = designer(J08Data.paperSheet(true), "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:moveBackwards");
        assertTrue(out.endsWith(menu + "showTipNotification: 存在借贷列，需在页面布局中调整组件顺序。\n"), out);
    }

    /** The designer of WP01 with the layout of J12WorkingPapersR7Test.designer (B3:C4, rows the children of the Account root) on the given sheet, then the steps. */
    private static String designer(String sheet, String... steps) throws Exception {
        return J12WorkingPapersR7Test.designerOn("Accounts", sheet, steps).replaceAll("(?m)^pageCache\\.put: .*\n", "");
    }
}

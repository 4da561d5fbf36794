/*
 * Runs copy and delete in the variable list of model 22, selecting records by entity-qualified
 * ids. list puts the form launch in front of each test's steps. Every call in a test uses the same
 * copied file, so a later check reads what earlier calls stored.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.variable.VariableListPlugin;

/** J18 on disclosure model 22 (j17/disclosure-j18.json): the variable list's copy and delete refusals. */
class J18VariableListTest {

    private static String list(String data, String... steps) {
        return J17Data.run(new String[] {"form", "fidm_disc_variablelist", VariableListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22"}, steps);
    }

    @Test
    void onlyOneStoredVariableIsCopied() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Two rows are selected, so copy is refused because it takes exactly one.
        assertTrue(list(data, "select:billlistap=fidm_disc_variable:701,703", "item:btn_copy").endsWith("showTipNotification: 请选择一条要复制的数据。\n"));
        // 799 was deleted elsewhere while the list still shows it
        assertTrue(list(data, "select:billlistap=fidm_disc_variable:799", "item:btn_copy").endsWith("showTipNotification: 所选数据已删除，请刷新列表数据后再操作。\n"));
        // Neither refused copy stored a record.
        assertTrue(!J17Data.stored(data).contains("copy"), J17Data.stored(data));
    }

    @Test
    void aDeleteSkipsAVariableAlreadyGoneAndDeletesTheRest() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        assertTrue(list(data, "item:btn_delete").endsWith("showTipNotification: 请选择需要删除的数据。\n"));
        // The tip is for 799 and 701 is deleted, so the success message counts one.
        String out = list(data, "select:billlistap=fidm_disc_variable:799,701", "item:btn_delete", "confirm:callbackid_del_confirm=Yes");
        // The pattern requires the confirm, then the tip for the missing row, then the success, in
        // that order.
        assertTrue(out.matches("(?s).*showConfirm: 确认是否删除？ \\[callbackid_del_confirm\\]\nshowTipNotification: [^\n]*已删除，请刷新列表数据后再操作。\n"
                + "showSuccessNotification: 成功删除1条数据。\n"), out);
        String stored = J17Data.stored(data);
        // 703 was not selected and so is still stored.
        assertTrue(!stored.contains("\"id\":701,") && stored.contains("\"id\":703,"), stored);
    }
}

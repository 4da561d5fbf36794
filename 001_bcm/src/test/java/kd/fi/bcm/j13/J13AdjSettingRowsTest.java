/*
 * Opens stored setting 6101 in its edit form, changes one entry field and confirms. The tests
 * check that a row lacking a debit or credit amount is refused by its row number and that nothing
 * reaches the store.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin;
import kd.fi.bcm.j08.J08Data;

/** J13 AdjSettingEditPlugin: a stored setting's entry rows checked on save (j08/adjsetting.json, setting 6101). */
class J13AdjSettingRowsTest {

    /**
     * Each call starts from the stored setting, so the second check does not inherit the cleared
     * debit of the first.
     */
    private static String save(Path data, String step) throws Exception {
        return Launcher.run("form", "bcm_adjsetting", AdjSettingEditPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=\"1\"",
                "param:templateid=\"6001\"", "param:templatenumber=AT01", "pk:6101", step, "item:btn_confirm");
    }

    /**
     * The balance row's debit cleared: refused naming row 1's debit or credit. A second row with its account but no amount: refused naming
     * row 2 (the row number counts the rows that passed). Nothing saved either time.
     */
    @Test
    void rowWithoutDebitOrCreditRefusedByItsNumber() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        // An empty value clears the balance row's debit, and the message names row 1.
        String out = save(data, "set:entryentity.debit[0]=");
        assertTrue(out.endsWith("parent.showErrorNotification: 请填写分录明细第1行“借方或贷方”字段。\n"), out);
        // Setting an account on index 1 creates a second row that has an account but no amount.
        // The message names row 2 because row 1 passed the check.
        out = save(data, "set:entryentity.account[1]=bcm_accountmembertree:212");
        assertTrue(out.endsWith("parent.showErrorNotification: 请填写分录明细第2行“借方或贷方”字段。\n"), out);
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity");
        // The store still holds one row, and its debit is Bn().
        assertEquals(1, rows.size());
        assertEquals("Bn()", rows.getJSONObject(0).getString("debit"));
    }
}

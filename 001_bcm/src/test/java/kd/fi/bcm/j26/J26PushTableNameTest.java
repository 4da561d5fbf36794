/*
 * Exports scheme 61 from the push form to a database table and checks the table name rule. A name
 * with Chinese characters or an empty one stops the export with a tip and opens no job form, while
 * a scheme chosen with its own table starts the job on that table. The export helper picks the
 * scheme, sets export type 0 and the table, then presses the export button.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushDBTask;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the push page's table name checked before a database export (data j26/push.json, scheme 61 as J26EntryPointsTest picks it). */
class J26PushTableNameTest {

    /**
     * The dialog result picking scheme 61 with export type 1 and table t_bcm_ea_m01_fact; the
     * second test rewrites these two values to get a type 0 scheme on its own table.
     */
    private static final String SCHEME_61 = "closed:action_scheme={\"schemeId\":\"61\",\"schemeName\":\"Monthly push\",\"schemeNumber\":\"EA01\","
            + "\"schemeApplyScope\":\"1\",\"schemeDescription\":\"\",\"schemeCreator\":\"1\",\"relattableprefix\":\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\","
            + "\"isextractdata\":\"true\",\"iscontaindydata\":\"false\",\"iscontaintitle\":\"1\",\"separator\":\",\"}";

    private static String export(String table) throws Exception {
        return J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                SCHEME_61, "set:exprtype=0", "set:relattableprefix=" + table, "item:btn_exp_scheme");
    }

    @Test
    void aTableNameInChineseOrEmptyIsRefusedAndNoTaskStarts() throws Exception {
        String chinese = export("t_bcm_ea_数据");
        assertTrue(chinese.endsWith("showTipNotification: 数据库表前缀不能包含中文!\n"), chinese);
        assertFalse(chinese.contains("bos_jobform"), chinese);
        String empty = export("");
        assertTrue(empty.endsWith("showTipNotification: 数据库表名为空，请填写表名。\n"), empty);
        assertFalse(empty.contains("bos_jobform"), empty);
    }

    /** A saved scheme exporting to a database table of its own (scheme 61 as such), chosen on a form whose export type was 1 (scheme 61),
     *  starts the job on that table. */
    @Test
    void aChosenSchemesOwnTableStands() throws Exception {
        // Two picks in a row: the first leaves the form on type 1, the second on type 0 with
        // t_bcm_ea_m01_north, and the job must use the second's table.
        String out = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                SCHEME_61, SCHEME_61.replace("\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\"", "\"t_bcm_ea_m01_north\",\"exprtype\":\"0\""),
                "item:btn_exp_scheme");
        assertTrue(out.contains("showForm: bos_jobform {taskClassname=" + EADataPushDBTask.class.getName()) && out.contains(", table=t_bcm_ea_m01_north, sql="), out);
    }
}

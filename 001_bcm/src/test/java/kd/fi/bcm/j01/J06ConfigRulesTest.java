/*
 * Checks two save rules of ConfigEditPlugin. A new parameter with a number model 7101 already
 * holds is cancelled with a tip. CM012 writes its initial period status into the json column.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter rules (ConfigEditPlugin save): a number the model already has is refused for a new parameter; CM012 keeps its initial period status in json. */
class J06ConfigRulesTest {

    @Test
    void newParameterWithANumberTheModelHasIsRefused() throws Exception {
        // Without a pk the page works on a new record; init gives it number CM001 and set binds
        // model 7101, producing the duplicate.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "init:number=\"CM001\"", "set:model=bcm_model:7101", "set:config=1", "op:save");
        assertTrue(out.contains("showTipNotification: 体系对应的参数编码已存在"), out);
        assertTrue(out.contains("operation: save cancelled"), out);
        // The model still has one CM001 row, so the cancelled save wrote nothing.
        assertEquals(1, QueryServiceHelper.query("bcm_configsetting", "id",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "CM001")}).size());
    }

    @Test
    void periodManagementKeepsItsInitialStatusInJson() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM012");
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + id, "field:initperiodstatus=text", "set:initperiodstatus=1", "op:save");
        assertTrue(out.contains("operation: save bcm_configsetting " + id), out);
        // The status entered on the form, 1, is the entire content of json after the save.
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "json", new QFilter("id", "=", id).toArray()).getString("json"));
    }
}

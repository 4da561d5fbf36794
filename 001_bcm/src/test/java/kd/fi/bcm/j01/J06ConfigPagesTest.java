/*
 * Covers two parameter pages that store more than the config switch. The personal-template page
 * keeps an extra switch in the parameter's json column. The merge-check page shows an org tree,
 * and unticked orgs are saved as bcm_mergechkconfig entries. The field declarations passed to
 * Launcher give each page the typed fields it reads and writes.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.MergeCHKConfigPlugin;
import kd.fi.bcm.formplugin.config.MyTemplateConfigEditPlugin;

/** J6: the personal-template parameter with its extra switch, and the merge-check parameter with its org tree. */
class J06ConfigPagesTest {
    @Test
    void personalTemplateSwitchIsSavedInTheParametersJson() throws Exception {
        long id = J01Data.id("bcm_configsetting", "isSupportNewMytemplate");
        // self and json are declared so the page has both the extra switch and the column it is
        // serialised into.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", MyTemplateConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + id, "field:self=boolean", "field:json=text", "set:config=1", "set:self=true", "op:save");
        assertTrue(out.contains("operation: save bcm_configsetting " + id), out);
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_configsetting", "config,json", new QFilter("id", "=", id).toArray());
        assertEquals("1", saved.getString("config"));
        // json must hold exactly {"self":true}, so the switch is the only key written.
        assertEquals("{\"self\":true}", saved.getString("json"));
    }

    @Test
    void mergeCheckParameterIsSwitchedOnWithAnOrgLeftOut() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM004");
        String data = J01Data.copy("model");
        // The entry fields of entryentity are declared with their types, the tree is shown, and
        // then the first org's ischkuse is unticked before the save.
        String out = Launcher.run(data, "form", "bcm_mergechkconfig", MergeCHKConfigPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:bcmconfigid=" + id, "param:id=" + id, "field:configway=text", "field:isuse=boolean",
                "field:entryentity.org=bcm_entitymembertree", "field:entryentity.usestatus=long", "field:entryentity.entrymodifier=long",
                "field:entryentity.entrymodifydate=date", "set:configway=1", "show:treeentryentity", "set:treeentryentity.ischkuse[0]=false",
                "op:save");
        // The tree printed at the show step still has Entity ticked; the untick that follows is
        // what the save must record.
        assertTrue(out.contains("show: treeentryentity = [{orgtree=组织, orgnumber=Entity, ischkuse=true,"), out);
        assertTrue(out.contains("operation: save bcm_mergechkconfig"), out);
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", id).toArray()).getString("config"));
        // The first saved entry is the org left out, and its org must point at the Entity member
        // of bcm_entitymembertree.
        JSONObject left = J01Data.store(data).getJSONArray("bcm_mergechkconfig").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(J01Data.id("bcm_entitymembertree", "Entity"), left.getJSONObject("org").getLongValue("id"));
    }
}

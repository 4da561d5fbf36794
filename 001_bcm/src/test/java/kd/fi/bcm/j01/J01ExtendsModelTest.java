package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1: an extended data model opened from its list (focusId), with its dimension and extension fields in order. */
class J01ExtendsModelTest {
    @Test
    void opensTheStoredExtendedModelWithItsFields() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "show:entryentity");
        assertTrue(out.contains("setValue: number = LEASE"), out);
        assertTrue(out.contains("setEnable: [number] = false"), out);
        assertTrue(out.contains("show: entryentity = [{field=组织, fieldnumber=Entity"), out);
        assertTrue(out.contains("{field=Contract, fieldnumber=contract, isnecessary=true, uniquecheck=true}, {field=Amount, fieldnumber=amount, isnecessary=false, uniquecheck=false}]"), out);
    }

    @Test
    void savingKeepsItsFieldsAndTakesTheNewDescription() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "set:description=changed", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        assertEquals("changed", QueryServiceHelper.queryOne("bcm_extendsmodel", "description", new QFilter("id", "=", 8301L).toArray()).getString("description"));
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}

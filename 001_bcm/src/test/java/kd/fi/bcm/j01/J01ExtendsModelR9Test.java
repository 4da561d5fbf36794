package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 extended data model rule first driven in round 9: a field that holds data is not taken out of the model. */
class J01ExtendsModelR9Test {
    @Test
    void j01AnExtendedDataModelKeepsAFieldThatHoldsData() throws Exception {
        // j01r9/extdata.json: field Amount (8202) mapped on numext1, and a data row of the model LEASE holding 5 there; rows: Entity, Account, Contract, Amount
        String out = Launcher.run(J01Data.copyWithExtra("/j01r9/extdata.json"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 当前拓展数据模型已有数据，不能减少或删除字段。\n"), out);
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}

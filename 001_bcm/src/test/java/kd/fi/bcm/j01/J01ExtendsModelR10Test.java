package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 extended data model rule first driven in round 10: every dimension field and at least one extension field stay required. */
class J01ExtendsModelR10Test {
    private static String untick(int row) throws Exception {
        // rows of LEASE (8301): Entity, Account, Contract (required), Amount; the page takes the change on the selected row
        return Launcher.run(J01Data.copyWithExtra(), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "select:entryentity=" + row, "set:entryentity.isnecessary[" + row + "]=false", "item:bar_save");
    }

    @Test
    void j01AnExtendedDataModelKeepsItsDimensionFieldsAndOneExtensionFieldRequired() throws Exception {
        String tip = "showTipNotification: 必录项设置要求包含所有多维字段及至少一个拓展字段。\n";
        String entity = untick(0);
        assertTrue(entity.endsWith(tip), entity);
        String contract = untick(2);
        assertTrue(contract.endsWith(tip), contract);
        assertTrue(QueryServiceHelper.queryOne("bcm_extmodelfield", "isnecessary", new QFilter("id", "=", 8401L)
                .toArray()).getBoolean("isnecessary"), contract);
    }
}

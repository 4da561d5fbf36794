package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 extended model action first driven in round 7: a field change of a model that a disabled integration scheme uses is saved once the user confirms. */
class J01ExtendsModelR7Test {
    @Test
    void j01AFieldDroppedFromAModelADisabledSchemeUsesIsSavedOnceConfirmed() throws Exception {
        // j01r7/isscheme.json: the disabled scheme IS01 on extended model 8301; rows: Entity, Account, contract, amount
        String out = Launcher.run(J01Data.copyWithExtra("/j01r7/isscheme.json"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save",
                "confirm:extendmodel_save=Yes");
        assertTrue(out.contains("showConfirm: 该模型已被【IS01】集成方案引用，修改完成后需对应修改集成方案的配置或重建集成方案。请确认是否修改？ [extendmodel_save]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 extended data model used by an enabled integration scheme: its fields are not changed. A model is not saved with an empty row, nor without extension fields. */
class J01ExtendsModelR11Test {
    @Test
    void j01AFieldIsNotDroppedFromAModelAnEnabledSchemeUses() throws Exception {
        // j01r7/isscheme.json: scheme IS01 on extended model 8301, here enabled (j01r11/isschemeon.json); rows: Entity, Account, contract, amount
        String data = J01Data.copyWithExtra("/j01r7/isscheme.json", "/j01r11/isschemeon.json");
        String out = Launcher.run(data, "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save");
        // disabled, the user is asked and the field dropped (J01ExtendsModelR7Test)
        assertTrue(out.endsWith("showTipNotification: 引用该模型的集成方案已启用，不允许新增或删除字段\n"), out);
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01AModelWithAnEmptyRowOrWithoutExtensionFieldsIsNotSaved() throws Exception {
        // rows: Entity, Account, contract, amount
        String data = J01Data.copyWithExtra();
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301"};
        String empty = Launcher.run(J01Data.concat(data, page, "item:addrow", "item:bar_save"));
        assertTrue(empty.endsWith("showTipNotification: 字段设置缺失内容。\n"), empty);
        String noExtension = Launcher.run(J01Data.concat(data, page, "select:entryentity=2,3", "item:deleterow", "item:bar_save"));
        assertTrue(noExtension.endsWith("showTipNotification: 请添加拓展字段成员。\n"), noExtension);
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}

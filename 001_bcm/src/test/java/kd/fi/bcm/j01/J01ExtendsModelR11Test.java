package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 extended data model used by an enabled integration scheme: its fields are not changed. A model is not saved with an empty row, nor without extension fields.
 * A new model (round 10's can't) is saved with the group's fields, and not under a number the model already has. */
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

    @Test
    void j01ANewModelIsSavedWithTheGroupsFieldsButNotUnderANumberTaken() throws Exception {
        // what its opener hands a new model (the opener is not in the tree; as the page reads them): the group, and rows whose second value is a field
        DynamicObject group = new DynamicObject(new DynamicObjectType("bcm_structofextend"));
        group.set("id", 8101L);
        group.set("number", "G1");
        group.set("grouptype", "1");
        DynamicObjectCollection fields = new DynamicObjectCollection();
        for (long id : new long[] {8201L, 8202L}) {
            DynamicObject field = new DynamicObject(new DynamicObjectType("bcm_extfield"));
            field.set("id", id);
            field.set("number", id == 8201L ? "contract" : "amount");
            field.set("name", id == 8201L ? "Contract" : "Amount");
            field.set("datatype", id == 8201L ? "1" : "3");
            DynamicObject row = new DynamicObject(new DynamicObjectType("bcm_structofextend_field"));
            row.set("id", id);
            row.set("extfield", field);
            fields.add(row);
        }
        String data = J01Data.copyWithExtra();
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "param:group=\"" + ObjectSerialUtil.toByteSerialized(group) + "\"", "param:field=\"" + ObjectSerialUtil.toByteSerialized(fields) + "\"",
            "set:name=Leases 2", "select:entryentity=0", "set:entryentity.isnecessary[0]=true"};
        String taken = Launcher.run(J01Data.concat(data, page, "set:number=LEASE", "item:bar_save"));
        assertTrue(taken.endsWith("showTipNotification: 体系下已存在相同模型编码。\n"), taken);
        String out = Launcher.run(J01Data.concat(data, page, "set:number=LEASE2", "item:bar_save"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup", new QFilter("number", "=", "LEASE2").toArray());
        assertEquals(8101L, saved.getLong("extendsgroup"), out);
        assertEquals("8201 true,8202 false", QueryServiceHelper.query("bcm_extmodelfield", "extfield,isnecessary", new QFilter("extmodelid", "=", saved.getLong("id")).toArray())
                .stream().map(f -> f.getLong("extfield") + " " + f.getBoolean("isnecessary")).sorted().reduce((a, b) -> a + "," + b).get(), out);
        assertEquals(1, QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter("number", "=", "LEASE").toArray()).size());
    }
}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 (round 12b): an extended data model's number is checked before saving: a leading dash (the pattern lets it by) and a space are refused;
 * an extension field picked for a second row is refused. */
class J01ExtendsModelR12bTest {
    @Test
    void aNumberStartingWithADashOrHoldingASpaceIsRefused() throws Exception {
        String data = J01Data.copyWithExtra();
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301"};
        String tip = "showTipNotification: 拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。\n";
        String dash = Launcher.run(J01Data.concat(data, page, "set:number=-LEASE", "item:bar_save"));
        assertTrue(dash.endsWith(tip), dash);
        String space = Launcher.run(J01Data.concat(data, page, "set:number=LEASE 2", "item:bar_save"));
        assertTrue(space.endsWith(tip), space);
        assertEquals(0, QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter("number", "in", new String[] {"-LEASE", "LEASE 2"}).toArray()).size());
    }

    @Test
    void anExtensionFieldPickedTwiceIsRefused() throws Exception {
        // what the field picker hands back (as J01ModelR6Test): the model's extension field contract (8201), already its third row
        DynamicObject contract = new DynamicObject(new DynamicObjectType("bcm_extmodelfieldsetting"));
        contract.set("id", 8201L);
        contract.set("typecode", 0);
        contract.set("number", "contract");
        contract.set("name", "Contract");
        contract.set("datatype", "1");
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(data, "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "item:addrow", "click:field", "closed:selectField=\"" + ObjectSerialUtil.toByteSerialized(contract) + "\"", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 相同拓展字段成员不允许重复添加。\n"), out);
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1 (round 12b): an extended data model's number is checked before saving: a leading dash (the pattern lets it by) and a space are refused. */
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
}

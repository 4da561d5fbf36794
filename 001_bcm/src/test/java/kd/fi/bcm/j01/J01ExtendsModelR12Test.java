package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/** J1: an equity group's extended data model keeps a field an equity elimination paper template lays out. */
class J01ExtendsModelR12Test {
    @Test
    void aFieldLaidOutByAnEquityPaperTemplateIsKept() throws Exception {
        // j01r12/equitytmpl.json: group G1 (8101) an equity group; paper template EQ1 on LEASE (8301), its account layout naming Amount (8202)
        String out = Launcher.run(J01Data.copyWithExtra("/j01r9/extdata.json", "/j01r12/equitytmpl.json"), "form", "bcm_extendsmodel",
                ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301",
                "select:entryentity=1", "item:deleterow", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 当前拓展数据模型删除的字段已被权益抵销底稿模板引用，不能修改字段。\n"), out);
    }
}

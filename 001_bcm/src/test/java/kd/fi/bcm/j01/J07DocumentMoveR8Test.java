package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.form.DocumentMovePlugin;

/** J7 move action first driven in round 8: a directory the user may only read is refused as the target. */
class J07DocumentMoveR8Test {
    @Test
    void j07ADirectoryTheUserMayOnlyReadIsNoMoveTarget() throws Exception {
        // j01r8/docperm.json: Policies (8001) in a permission class the user (1, no model administrator here) holds read-only
        String out = Launcher.run(J01Data.copyWithExtra("/j01/docs.json", "/j01r8/docperm.json"), "form", "bcm_documentmove",
                DocumentMovePlugin.class.getName(), "param:KEY_MODEL_ID=7101", "param:ids=[8003]", "nodeclick:treeviewap=8001", "click:btn_confirm");
        assertTrue(out.contains("\"text\":\"Policies\""), out);
        assertTrue(out.endsWith("showTipNotification: 您没有目录【Policies】的写入权限\n"), out);
        assertEquals(8002L, QueryServiceHelper.queryOne("bcm_docmodel", "parentid", new QFilter("id", "=", 8003L).toArray()).getLong("parentid"));
    }
}

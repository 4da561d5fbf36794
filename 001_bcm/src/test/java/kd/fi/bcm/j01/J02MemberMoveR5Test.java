package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2: an account member cut and pasted under another on the dimension page (own JVM: the model's member trees are cached per JVM). */
class J02MemberMoveR5Test {
    @Test
    void j02AMemberCutAndPastedOnTheDimensionPageMovesUnderItsNewParent() throws Exception {
        String data = J01Data.copyWithExtra("/j01r5/accounts.json");
        // rows: Account, BS, PL, CF, Rate, OT, DEP
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "select:treeentryentity=6",
                "item:baritemcut", "select:treeentryentity=5", "item:baritempaste", "confirm:paste_comfirm=Yes");
        assertTrue(out.contains("showConfirm: 是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？ [paste_comfirm]"), out);
        DynamicObject moved = QueryServiceHelper.queryOne("bcm_accountmembertree", "parent,level,longnumber", new QFilter("id", "=", 9742L).toArray());
        assertEquals(9741L, moved.getLong("parent"));
        assertEquals(3, moved.getInt("level"));
        assertEquals("Account!OT!DEP", moved.getString("longnumber"));
    }
}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2 cut and paste refused: a member whose parent is shared elsewhere is not cut; nothing is pasted below a leaf holding data. */
class J02MembersR11Test {
    private static String accounts(String data, String... steps) throws Exception {
        return Launcher.run(J01Data.concat(data, new String[] {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account")}, steps));
    }

    @Test
    void j02AMemberWhoseParentIsSharedElsewhereIsNotCut() throws Exception {
        // j01r11/sharedr1038.json: R1038 shared under PL; rows after BS and R1038 expanded: Account, BS, R1003, R1038, AP, Capital, ...
        String out = accounts(J01Data.copyWithExtra("/j01r11/sharedr1038.json"), "expand:treeentryentity=1", "expand:treeentryentity=3",
                "select:treeentryentity=4", "item:baritemcut", "show:treeentryentity");
        assertTrue(out.contains("number=AP"), out);
        assertTrue(out.contains("showTipNotification: 该维度成员父级已共享至其他成员下，不支持剪切。\n"), out);
        assertTrue(out.contains("pageCache.put: allcutmember = null\n"), out);
    }

    @Test
    void j02NothingIsPastedBelowALeafHoldingData() throws Exception {
        // rows: Account, BS, PL, CF, Rate, OT, DEP (j01r5/accounts.json); j01r11/depdata.json: a cell of the leaf DEP; OT cut, pasted on DEP
        String data = J01Data.copyWithExtra("/j01r5/accounts.json", "/j01r11/depdata.json");
        String out = accounts(data, "select:treeentryentity=5", "item:baritemcut", "select:treeentryentity=6", "item:baritempaste");
        // on OT itself it is asked and moved (J02DimensionListR5Test)
        assertTrue(out.endsWith("showTipNotification: 被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。\n"), out);
        assertEquals(7360877437104243L, QueryServiceHelper.queryOne("bcm_accountmembertree", "parent", new QFilter("id", "=", 9741L).toArray()).getLong("parent"));
    }
}

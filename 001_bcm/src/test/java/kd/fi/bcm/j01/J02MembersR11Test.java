package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2 cut and paste refused: a member whose parent is shared elsewhere is not cut; nothing is pasted below a leaf holding data.
 * Members in use not deleted: by a linkage mapping, by an ownership relation. No seventh user-defined dimension.
 * No member added below a leaf holding data, beside the org root, nor below an org another one names its controlling org.
 * Orgs are imported from the system into a legal org view only. No process member is made by sharing.
 * An adjustment period keeps its place. */
class J02MembersR11Test {
    /** The dimension page on the account dimension, then the steps. */
    static String dimensionPage(String data, String... steps) throws Exception {
        return Launcher.run(J01Data.concat(data, new String[] {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account")}, steps));
    }

    /** The dimension page on the org dimension's default org view, then the steps. */
    private static String orgView(String data, String... steps) throws Exception {
        String[] all = new String[steps.length + 2];
        all[0] = "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity");
        all[1] = "nodeclick:cslschemetree=7360877437104469";
        System.arraycopy(steps, 0, all, 2, steps.length);
        return dimensionPage(data, all);
    }

    @Test
    void j02AMemberWhoseParentIsSharedElsewhereIsNotCut() throws Exception {
        // j01r11/sharedr1038.json: R1038 shared under PL; rows after BS and R1038 expanded: Account, BS, R1003, R1038, AP, Capital, ...
        String out = dimensionPage(J01Data.copyWithExtra("/j01r11/sharedr1038.json"), "expand:treeentryentity=1", "expand:treeentryentity=3",
                "select:treeentryentity=4", "item:baritemcut", "show:treeentryentity");
        assertTrue(out.contains("number=AP"), out);
        assertTrue(out.contains("showTipNotification: 该维度成员父级已共享至其他成员下，不支持剪切。\n"), out);
        assertTrue(out.contains("pageCache.put: allcutmember = null\n"), out);
    }

    @Test
    void j02NothingIsPastedBelowALeafHoldingData() throws Exception {
        // rows: Account, BS, PL, CF, Rate, OT, DEP (j01r5/accounts.json); j01r11/depdata.json: a cell of the leaf DEP; OT cut, pasted on DEP
        String data = J01Data.copyWithExtra("/j01r5/accounts.json", "/j01r11/depdata.json");
        String out = dimensionPage(data, "select:treeentryentity=5", "item:baritemcut", "select:treeentryentity=6", "item:baritempaste");
        // on OT itself it is asked and moved (J02DimensionListR5Test)
        assertTrue(out.endsWith("showTipNotification: 被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。\n"), out);
        assertEquals(7360877437104243L, QueryServiceHelper.queryOne("bcm_accountmembertree", "parent", new QFilter("id", "=", 9741L).toArray()).getLong("parent"));
    }

    @Test
    void j02MembersALinkageMappingOrAnOwnershipRelationUsesAreNotDeleted() throws Exception {
        // j01r11/linked.json: DEP (row 6 of j01r5/accounts.json) on a linkage mapping's row
        String data = J01Data.copyWithExtra("/j01r5/accounts.json", "/j01r11/linked.json");
        String out = dimensionPage(data, "select:treeentryentity=6", "item:baritemdel");
        assertTrue(out.endsWith("showTipNotification: 成员或者下级成员被主附联动设置引用，删除失败。\n"), out);
        // j01r11/invrel.json: E01 (j01r4/orgs.json, row 2 of the org view's tree) the investee of an ownership relation
        data = J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r11/invrel.json");
        out = orgView(data, "select:treeentryentity=2", "item:baritemdel");
        // the relations it lists are the message's detail, which the stand-in does not print
        assertTrue(out.endsWith("showMessage: 该维度成员或其共享成员已被引用，不允许删除。 | 存在以下合并所有权投资关系数据：\n【MRpt】【FY2026】【M_M01】【Entity】\n"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("number", "=", "E01").toArray()).size());
    }

    @Test
    void j02NoSeventhUserDefinedDimensionIsAdded() throws Exception {
        // j01r11/sixdims.json: six user-defined dimensions; a user-defined one chosen ("1") and confirmed, as J02DimensionListR7Test adds one
        String out = dimensionPage(J01Data.copyWithExtra("/j01r11/sixdims.json"), "click:btnadd", "closed:addNewDim=\"1\"", "confirm:addnewdim_confirm_two=Yes");
        assertTrue(out.endsWith("[addnewdim_confirm_two]\nshowTipNotification: 同体系内的自定义维度数不能大于6个。\n"), out);
    }

    @Test
    void j02NoMemberIsAddedBelowALeafHoldingDataBesideTheOrgRootNorBelowAControllingOrg() throws Exception {
        // DEP (row 6) holding a cell, as above
        String out = dimensionPage(J01Data.copyWithExtra("/j01r5/accounts.json", "/j01r11/depdata.json"), "select:treeentryentity=6", "item:baritemaddsub");
        assertTrue(out.endsWith("showTipNotification: 该维度成员已存在多维数据并且为明细成员，新增下级失败。\n"), out);
        out = orgView(J01Data.copyWithExtra(), "select:treeentryentity=0", "item:baritemaddlevel");
        assertTrue(out.endsWith("showTipNotification: 组织根成员不能重复添加，请选中其它成员！\n"), out);
        // j01r11/ctrlorg.json: RateEntity names E01 (j01r4/orgs.json, row 2) its controlling org
        out = orgView(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r11/ctrlorg.json"), "select:treeentryentity=2", "item:baritemaddsub");
        assertTrue(out.endsWith("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。\n") && !out.contains("showForm"), out);
    }

    @Test
    void j02OrgsAreImportedFromTheSystemIntoALegalOrgViewOnly() throws Exception {
        String out = orgView(J01Data.copyWithExtra(), "item:baritemsysimp");
        assertTrue(out.contains("showForm: bcm_import_org {") && out.contains("schemeid=7360877437104469"), out);
        // j01r11/notlegal.json: the default org view made no legal view
        out = orgView(J01Data.copyWithExtra("/j01r11/notlegal.json"), "item:baritemsysimp");
        assertTrue(out.endsWith("showTipNotification: 非法定视图不能导入组织\n"), out);
    }

    @Test
    void j02NoProcessMemberIsMadeBySharing() throws Exception {
        String out = dimensionPage(J01Data.copyWithExtra(), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Process"), "select:treeentryentity=1",
                "item:baritemaddshare");
        // on the account dimension the sharing page opens (J02DimensionR6Test)
        assertTrue(out.endsWith("showTipNotification: 当前维度不可通过新增共享方式创建新成员。\n") && !out.contains("bcm_sharinglist"), out);
    }

    @Test
    void j02AnAdjustmentPeriodKeepsItsPlace() throws Exception {
        // j01r11/adjperiod.json: the adjustment period M_A12, last row (20) of the period tree, after M_M12
        String out = dimensionPage(J01Data.copyWithExtra("/j01r11/adjperiod.json"), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Period"),
                "select:treeentryentity=20", "item:baritemup");
        assertTrue(out.endsWith("showTipNotification: 调整期不支持上下移动。\n"), out);
        assertEquals(9, QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", 9781L).toArray()).getInt("dseq"));
    }
}

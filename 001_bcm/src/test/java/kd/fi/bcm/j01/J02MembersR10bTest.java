package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

/** J2 member actions first driven in the second wave of round 10. */
class J02MembersR10bTest {
    @Test
    void j02TheMemberPickerLeavesOutTheOrgsTheUserMayNotSee() throws Exception {
        // j01r10/noperm.json: model 7101's administrator is another user; user 1 holds no permission (3) on E01 (j01r4/orgs.json)
        String out = Launcher.run(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/noperm.json"), "form", "bcm_singlememberf7",
                SingleMemberF7Plugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:memberentity=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "show:treeentryentity");
        // without it the picker lists Entity, RateEntity, E01 and RatePreset
        assertTrue(out.endsWith("show: treeentryentity = [{id=7360877437104265, number=Entity, name=组织, longnumber=Entity, isleaf=false, storagetype=1}, "
                + "{id=7360877437104266, number=RateEntity, name=汇率组织, longnumber=Entity!RateEntity, isleaf=false, storagetype=4}, "
                + "{id=7360877437104267, number=RatePreset, name=预置汇率方案, longnumber=Entity!RateEntity!RatePreset, isleaf=true, storagetype=4}]\n"), out);
    }

    @Test
    void j02TheOrgViewWithoutItsViewIsNotExported() throws Exception {
        // the org view as J02OrgViewExportR5Test opens it, its view (consolidation scheme) left empty
        String out = Launcher.run(J01Data.copyWithExtra("/j01r4/orgs.json"), "form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm",
                "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"",
                "field:cslscheme=bcm_cslscheme", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
                "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:cslscheme=", "item:bar_export");
        assertTrue(out.endsWith("showTipNotification: 请选择正确的过滤条件\n"), out);
    }

    @Test
    void j02AStoredMemberHoldingDataIsNotCut() throws Exception {
        // j01/extra.json: an OLAP cell of R1003 (stored); BS expanded, R1003 (row 2) cut
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"),
                "expand:treeentryentity=1", "select:treeentryentity=2", "item:baritemcut");
        assertTrue(out.endsWith("showTipNotification: 该维度成员已存在多维数据，剪切失败。\n"), out);
    }
}

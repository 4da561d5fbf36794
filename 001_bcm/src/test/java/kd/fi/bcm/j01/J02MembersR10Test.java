package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;

/** J2 member actions first driven in round 10. */
class J02MembersR10Test {
    @Test
    void j02ASharedMembersLinkOpensItsCopyAsAShare() throws Exception {
        // j01r10/sharedar.json: AR shared (storage type 3) under R1038; BS and R1038 expanded, the copy's number clicked (row 6)
        long account = J01Data.id("bcm_dimension", "Account");
        String out = Launcher.run(J01Data.copyWithExtra("/j01r10/sharedar.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + account, "expand:treeentryentity=1",
                "expand:treeentryentity=3", "hyperlink:treeentryentity=number,6");
        // dimnodetype 2: a share, shown as 共享; the page takes the copy found by its long number
        assertTrue(out.contains("showForm: bcm_accountmembertree {formId=bcm_accountmembertree, pkId=8851, dimnodetype=2, dimensionId=" + account
                + ", pageItem=null, isstorage=共享, id=8851, issysmember=0, KEY_MODEL_ID=7101, pageId="), out);
    }

    @Test
    void j02AnEleventhDefinedPropertyOfADimensionIsRefused() throws Exception {
        // j01r10/tenproperties.json: Account holds ten properties; the add page as J02DimensionPagesTest opens it
        String data = J01Data.copyWithExtra("/j01r10/tenproperties.json");
        String out = Launcher.run(data, "form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:dimensionName=\"科目\"", "field:name=locale",
                "set:number=Region", "set:name=区域", "click:bar_add");
        assertTrue(out.endsWith("showTipNotification: 自定义属性个数不能超过10个。\n"), out);
        assertTrue(!J01Data.store(data).toJSONString().contains("Region"), out);
    }

    @Test
    void j02ADefaultRowWithoutItsMemberIsNotSaved() throws Exception {
        // the default value page as J02DimensionListR7Test opens it; a row of Account left without its member
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "rows:entryentity=1", "set:usedinmenu=bcm_adjustoffset_entry", "select:entryentity=0", "set:entryentity.dimension[0]=Account", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 存在没有录入的信息。\n"), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue") == null, out);
    }

    @Test
    void j02TheTableDisplayShowsAnAccountsScale() throws Exception {
        // j01r10/scale.json: Cash's scale 4; the table display as J02TableDisplayR8Test shows it
        String out = Launcher.run(J01Data.copyWithExtra("/j01r10/scale.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"),
                "item:showconfig", "closed:show_config_callback=\"show_table\"", "list@billlistapcom:number,accountscale");
        assertTrue(out.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "Cash") + ", number=Cash, accountscale=4, status=}\n"), out);
        assertTrue(out.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "AR") + ", number=AR, accountscale=null, status=}\n"), out);
    }

    @Test
    void j02TheModelOfTheDimensionPageInTheReportAppIsPickedAmongReportAndPublicModels() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:rpt", "f7:model");
        // report types 2 (RPT) and 5 (PUB)
        assertTrue(out.contains("f7: model bcm_model {} [] [] filter=ReportType in [2, 5]\n"), out);
    }
}

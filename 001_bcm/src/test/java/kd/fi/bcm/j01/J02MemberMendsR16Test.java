package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;

/** J2 (round 16): intercompany parents deleted together, the org view's text fields, a default value's hidden flag, numeric enum values. */
class J02MemberMendsR16Test {
    @Test
    void twoIntercompanyParentsDeletedTogetherTakeBothTheirChildren() throws Exception {
        // j01r16h5/ic2.json: ICP1 over ICC1 and ICP2 over ICC2; the page as J02IcDeleteR12bTest opens it
        String out = Launcher.run(J01Data.copyWithExtra("/j01r16h5/ic2.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9761,9763",
                "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        String[] numbers = {"ICP1", "ICC1", "ICP2", "ICC2"};
        assertEquals(0, QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter("number", "in", numbers).toArray()).size());
        assertEquals(0, QueryServiceHelper.query("bcm_intercompanymember", "id", new QFilter("number", "in", numbers).toArray()).size());
    }

    @Test
    void aTextFieldOfTheOrgViewChangesWithoutFailing() throws Exception {
        // the page as J02OrgViewR12Test opens it; the business change type is a combo (text)
        String out = Launcher.run(J01Data.copyWithExtra("/j01r4/orgs.json"), "form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm",
                "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:bizchangetype=text", "set:bizchangetype=1");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void aDefaultValueHiddenOnTheGridIsSavedHidden() throws Exception {
        // j01r16h5/default.json: the user's stored default of Account (R1003) on the adjustment entry page, shown; the page as
        // J02MembersR9Test opens it
        String data = J01Data.copyWithExtra("/j01r16h5/default.json");
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "set:usedinmenu=bcm_adjustoffset_entry", "set:entryentity.hiden[0]=true", "item:bar_save");
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_defaultvalue").size(), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue").getJSONObject(0).getBooleanValue("hiden"), out);
    }

    @Test
    void aNumericEnumValueImportedAgainWithoutItsDecimalsIsRefused() throws Exception {
        // j01r16h5/enum.json: Account's numeric (type 5) enum item Score; the import page of Account in M1 as J02EnumImportR10Test opens it
        String data = J01Data.copyWithExtra("/j01r16h5/enum.json");
        String row = "{\"model_shownumber\":\"M1\",\"dimension_number\":\"Account\",\"name\":\"Score\",\"datatype\":\"5\",\"enumvalue\":\"12\"}";
        String out = Launcher.run(data, "import", DemensionEnumImport.class.getName(), "bcm_enumvalue", "[" + row + "," + row + "]",
                "parentparam:KEY_MODEL_ID=\"7101\"", "parentparam:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"");
        assertTrue(out.contains("row 1: imported [] [本条数据已存在，无法新增]"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_enum_import").size(), out);
    }
}

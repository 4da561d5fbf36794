package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimensionnew.AudittrialMemberEdit;
import kd.fi.bcm.formplugin.selfdefine.CreateDynDimensionPlugin;

/** J2 actions first driven in round 8: an intercompany member opened from its list link, its dynamic calculation synced from the list; the audit trail's associated member picker;
 * a user-defined dimension hidden with its default member, its dynamic calculation switched off; a defined property renamed. */
class J02MembersR8Test {
    @Test
    void j02AnIntercompanyMembersLinkOpensItsPageForEditing() throws Exception {
        long icNone = J01Data.id("bcm_icmembertree", "ICNone");
        long dim = J01Data.id("bcm_dimension", "InternalCompany");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + dim, "hyperlink:billlistap=number,bcm_icmembertree:" + icNone);
        assertTrue(out.contains("showForm: bcm_icmembertree {formId=bcm_icmembertree, pkId=" + icNone + ", dimnodetype=1, dimensionId=" + dim
                + ", pageItem=null, id=" + icNone + ", issysmember=1, KEY_MODEL_ID=7101, pageId="), out);
    }

    @Test
    void j02AnIntercompanyMemberTickedInTheListHasItsDynamicCalculationSyncedAsALeaf() throws Exception {
        // j01r5/ic.json: ICX (9751), a leaf under InternalCompany
        String out = Launcher.run(J01Data.copyWithExtra("/j01r5/ic.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"),
                "item:barsycnbymember", "select:billlistap=bcm_icmembertree:9751", "item:barsycnbymember", "confirm:barsycnbymemberleaf=Yes");
        assertTrue(out.endsWith("showTipNotification: 请选择行。\nshowConfirm: 是否同步 ICX|Partner X 的动态计算? [barsycnbymemberleaf]\n"
                + "showSuccessNotification: Partner X 同步成功。\n"), out);
    }

    @Test
    void j02TheAuditTotalsAssociatedMemberIsPickedFromTheModelsEntityInputOnly() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_audittrialmembertree", AudittrialMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_audittrialmembertree", "ATTotal"),
                "field:assostoremem=bcm_audittrialmembertree", "f7:assostoremem");
        assertTrue(out.endsWith("f7: assostoremem bcm_audittrialmembertree {} [number = EntityInput, model = 7101] []\n"), out);
    }

    @Test
    void j02AUserDefinedDimensionHiddenWithADefaultMemberHidesItsDefaults() throws Exception {
        // j01r6/dimmap.json: dimension Customer (9901) and its member CCNone (9902); j01r8/hide.json: a default value of Customer, shown
        String data = J01Data.copyWithExtra("/j01r6/dimmap.json", "/j01r8/hide.json");
        String out = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "pk:9901",
                "field:ishide=boolean", "field:hidedefaults=bcm_userdefinedmembertree", "set:ishide=true", "f7:hidedefaults", "set:hidedefaults=9902",
                "click:bar_confirm");
        assertTrue(out.endsWith("f7: hidedefaults bcm_userdefinedmembertree {} [] [dimension = 9901 and (model = 7101)]\n"), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue").getJSONObject(0).getBooleanValue("hiden"));
    }

    @Test
    void j02AUserDefinedDimensionsDynamicCalculationSwitchedOffStoresItsMembers() throws Exception {
        // j01r8/dyn.json: CM006 (dynamic calculation) on for the model, Customer (9901) computed dynamically (storage type 5)
        String data = J01Data.copyWithExtra("/j01r6/dimmap.json", "/j01r8/dyn.json");
        String out = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "pk:9901",
                "field:isexcdycompute=boolean", "field:storagetype=text", "set:isexcdycompute=false", "op:save");
        assertTrue(out.contains("setVisible: [isexcdycompute] = true\nsetValue: storagetype = 2\noperation: save bcm_dimension 9901\n"), out);
        JSONObject dim = J01Data.store(data).getJSONArray("bcm_dimension").stream().map(JSONObject.class::cast)
                .filter(d -> d.getLongValue("id") == 9901L).findFirst().get();
        assertEquals("2 false", dim.getString("storagetype") + " " + dim.getBooleanValue("isexcdycompute"));
    }

    @Test
    void j02ADefinedPropertyRenamedTakesNoNameOfItsValuesAndRenamesItsRootValue() throws Exception {
        // j01r8/property.json: Account's property Region (8831) with its root value and value North (北区); nothing in the tree opens the
        // page for edit, so it opens in EDIT with the values its EDIT branch reads
        String data = J01Data.copyWithExtra("/j01r8/property.json");
        String[] page = {"form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
            "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:definedpropertyKeyID=\"8831\"", "field:name=locale"};
        String taken = Launcher.run(J01Data.concat(data, page, "set:name=北区", "click:bar_add"));
        assertTrue(taken.endsWith("showTipNotification: 在当前自定义属性内存在重复的名称。\n"), taken);
        String out = Launcher.run(J01Data.concat(data, page, "set:name=片区", "click:bar_add"));
        assertTrue(out.endsWith("returnDataToParent: editSuccess\nshowSuccessNotification: 修改成功。\n"), out);
        assertEquals("片区", J01Data.store(data).getJSONArray("bcm_definedproperty").getJSONObject(0).getJSONObject("name").getString("_locale"));
        JSONArray values = J01Data.store(data).getJSONArray("bcm_definedpropertyvalue");
        assertEquals("片区 片区 北区", values.getJSONObject(0).getString("property") + " " + values.getJSONObject(0).getJSONObject("name").getString("_locale")
                + " " + values.getJSONObject(1).getJSONObject("name").getString("_locale"));
    }
}

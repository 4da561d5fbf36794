/*
 * Scripts the BCM dimension pages and their dialogs through Launcher.run and checks what those
 * pages print and store. Each test builds its own data string from J01Data: the base model plus
 * fixture JSON pieces. It passes that data with a form id, a plugin class, page parameters, field
 * type declarations and an ordered list of UI steps, then asserts on the printed log of UI calls.
 * Usually this is the tail of the log, so the last message is the one that counts. Many tests then
 * read the changed data through J01Data.store or QueryServiceHelper. dimensionPage and orgView put
 * the steps that open the account dimension, or the org view, ahead of a test's own steps, because
 * selections and toolbar items act on whichever dimension is shown.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;
import kd.fi.bcm.formplugin.dimensionnew.AudittrialMemberEdit;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;
import kd.fi.bcm.formplugin.selfdefine.CreateDynDimensionPlugin;

/**
 * J2 actions: an intercompany member opened from its list link, its dynamic calculation synced from the list; the audit trail's associated member picker;
 * a user-defined dimension hidden with its default member, its dynamic calculation switched off; a defined property renamed.
 * <p>
 * J2 actions: the intercompany list with and without subordinates; a member found by search is the one the page acts
 * on; an extended field's data type corrected onto a column of its type; the page switched to another model; an intercompany group deleted
 * with its members; a member page closed stamps its dimension's change time; defaults holding a member deleted since are not saved; an extended field past
 * its group's columns of that type refused; a saved field turned into a date field takes a date column; a member's link in the tree opens its page for edit.
 * <p>
 * J2 member actions.
 * <p>
 * J2 member actions.
 * <p>
 * J2 cut and paste refused: a member whose parent is shared elsewhere is not cut; nothing is pasted below a leaf holding data.
 * Members in use not deleted: by a linkage mapping, by an ownership relation. No seventh user-defined dimension.
 * No member added below a leaf holding data, beside the org root, nor below an org another one names its controlling org.
 * Orgs are imported from the system into a legal org view only. No process member is made by sharing.
 * An adjustment period keeps its place.
 * <p>
 * J2 an account a check (reconciliation) template's detail names is not deleted.
 * <p>
 * J2: intercompany parents deleted together, the org view's text fields, a default value's hidden flag, numeric enum values.
 */
class J02MembersTest {
    /**
     * Clicks ICNone's number link in the intercompany list. The expected form parameters carry
     * ICNone's id as both pkId and id, node type 1 and the system member flag 1. The expected text
     * stops at pageId=, so the rest of that line is not compared.
     */
    @Test
    void j02AnIntercompanyMembersLinkOpensItsPageForEditing() throws Exception {
        long icNone = J01Data.id("bcm_icmembertree", "ICNone");
        long dim = J01Data.id("bcm_dimension", "InternalCompany");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + dim, "hyperlink:billlistap=number,bcm_icmembertree:" + icNone);
        assertTrue(out.contains("showForm: bcm_icmembertree {formId=bcm_icmembertree, pkId=" + icNone + ", dimnodetype=1, dimensionId=" + dim
                + ", pageItem=null, id=" + icNone + ", issysmember=1, KEY_MODEL_ID=7101, pageId="), out);
    }

    /**
     * Presses the sync item twice. The first press has no row ticked and gets the row tip; the
     * second, after ICX is ticked, asks the leaf question, which is answered Yes. endsWith checks
     * that the three messages come in exactly that order.
     */
    @Test
    void j02AnIntercompanyMemberTickedInTheListHasItsDynamicCalculationSyncedAsALeaf() throws Exception {
        // j01/ic.json: ICX (9751), a leaf under InternalCompany
        String out = Launcher.run(J01Data.copyWithExtra("/j01/ic.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"),
                "item:barsycnbymember", "select:billlistap=bcm_icmembertree:9751", "item:barsycnbymember", "confirm:barsycnbymemberleaf=Yes");
        assertTrue(out.endsWith("showTipNotification: 请选择行。\nshowConfirm: 是否同步 ICX|Partner X 的动态计算? [barsycnbymemberleaf]\n"
                + "showSuccessNotification: Partner X 同步成功。\n"), out);
    }

    /**
     * The picker log shows the filters the plugin applied: number EntityInput within model 7101
     * and nothing else.
     */
    @Test
    void j02TheAuditTotalsAssociatedMemberIsPickedFromTheModelsEntityInputOnly() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_audittrialmembertree", AudittrialMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_audittrialmembertree", "ATTotal"),
                "field:assostoremem=bcm_audittrialmembertree", "f7:assostoremem");
        assertTrue(out.endsWith("f7: assostoremem bcm_audittrialmembertree {} [number = EntityInput, model = 7101] []\n"), out);
    }

    /**
     * Ticks ishide, opens the hidedefaults picker, picks CCNone (9902) and confirms. The picker is
     * limited to dimension 9901 in model 7101, and the confirm turns the stored default value's
     * hiden flag on.
     */
    @Test
    void j02AUserDefinedDimensionHiddenWithADefaultMemberHidesItsDefaults() throws Exception {
        // j01/dimmap.json: dimension Customer (9901) and its member CCNone (9902); j01/hide.json: a default value of Customer, shown
        String data = J01Data.copyWithExtra("/j01/dimmap.json", "/j01/hide.json");
        String out = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "pk:9901",
                "field:ishide=boolean", "field:hidedefaults=bcm_userdefinedmembertree", "set:ishide=true", "f7:hidedefaults", "set:hidedefaults=9902",
                "click:bar_confirm");
        assertTrue(out.endsWith("f7: hidedefaults bcm_userdefinedmembertree {} [] [dimension = 9901 and (model = 7101)]\n"), out);
        // Only the first stored default value row is read; the hide fixture supplies the Customer
        // default.
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue").getJSONObject(0).getBooleanValue("hiden"));
    }

    /**
     * Switches off dynamic calculation on Customer and saves. The log shows the checkbox made
     * visible, storagetype set from 5 to 2, and only then the save of 9901.
     */
    @Test
    void j02AUserDefinedDimensionsDynamicCalculationSwitchedOffStoresItsMembers() throws Exception {
        // j01/dyn.json: CM006 (dynamic calculation) on for the model, Customer (9901) computed dynamically (storage type 5)
        String data = J01Data.copyWithExtra("/j01/dimmap.json", "/j01/dyn.json");
        String out = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "pk:9901",
                "field:isexcdycompute=boolean", "field:storagetype=text", "set:isexcdycompute=false", "op:save");
        assertTrue(out.contains("setVisible: [isexcdycompute] = true\nsetValue: storagetype = 2\noperation: save bcm_dimension 9901\n"), out);
        JSONObject dim = J01Data.store(data).getJSONArray("bcm_dimension").stream().map(JSONObject.class::cast)
                .filter(d -> d.getLongValue("id") == 9901L).findFirst().get();
        // Both values are joined into one string so that a failure shows them together, for
        // example "5 true" instead of "2 false".
        assertEquals("2 false", dim.getString("storagetype") + " " + dim.getBooleanValue("isexcdycompute"));
    }

    /**
     * Both runs share the page arguments in page but differ in the new name. 北区, already the name
     * of the value North, is refused as a duplicate. 片区 is accepted and renames both the property
     * and its root value, while North keeps its own name.
     */
    @Test
    void j02ADefinedPropertyRenamedTakesNoNameOfItsValuesAndRenamesItsRootValue() throws Exception {
        // j01/property.json: Account's property Region (8831) with its root value and value North (北区); nothing in the tree opens the
        // page for edit, so it opens in EDIT with the values its EDIT branch reads
        String data = J01Data.copyWithExtra("/j01/property.json");
        String[] page = {"form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
            "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:definedpropertyKeyID=\"8831\"", "field:name=locale"};
        // J01Data.concat joins the data, the shared page arguments and the steps into the one
        // argument list that Launcher.run takes.
        String taken = Launcher.run(J01Data.concat(data, page, "set:name=北区", "click:bar_add"));
        assertTrue(taken.endsWith("showTipNotification: 在当前自定义属性内存在重复的名称。\n"), taken);
        // This run uses the same data string as the refused run above and checks the rename's
        // effect in the store.
        String out = Launcher.run(J01Data.concat(data, page, "set:name=片区", "click:bar_add"));
        assertTrue(out.endsWith("returnDataToParent: editSuccess\nshowSuccessNotification: 修改成功。\n"), out);
        assertEquals("片区", J01Data.store(data).getJSONArray("bcm_definedproperty").getJSONObject(0).getJSONObject("name").getString("_locale"));
        JSONArray values = J01Data.store(data).getJSONArray("bcm_definedpropertyvalue");
        // Value 0 is the root value: it takes the new name both as its property and as its name.
        // Value 1 is North, whose name is unchanged.
        assertEquals("片区 片区 北区", values.getJSONObject(0).getString("property") + " " + values.getJSONObject(0).getJSONObject("name").getString("_locale")
                + " " + values.getJSONObject(1).getJSONObject("name").getString("_locale"));
    }

    /**
     * Ticks ICY, then focuses the group ICG in the left tree and lists the numbers twice. With
     * subordinates included the list holds ICG and ICY. After includesubordinates is set to false
     * it holds only ICY, the child. The page cache records the focused node 9961 between the two
     * listings.
     */
    @Test
    void j02TheIntercompanyListShowsTheFocusedGroupWithAllBelowOrOnlyItsChildren() throws Exception {
        // j01/icgroup.json: group ICG (9961) under InternalCompany, ICY (9963) under ICG; ticking ICY names the list's entity, as the
        // form's metadata binds billlistap to bcm_icmembertree
        String out = Launcher.run(J01Data.copyWithExtra("/j01/icgroup.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:includesubordinates=boolean",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9963",
                "nodeclick:treeleft=9961", "list@billlistap:number", "set:includesubordinates=false", "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=9961, number=ICG}\nrow: {id=9963, number=ICY}\n"
                + "pageCache.put: LeftTreeFocusNodeId = 9961\nrow: {id=9963, number=ICY}\n"), out);
    }

    /**
     * A search for "nothing" gives the no-data tip. The search for 货币 finds Cash, and imagedown,
     * pressed on the last hit, gives the last-item tip. The sync confirm that follows names Cash,
     * which shows the found member became the page's current member.
     */
    @Test
    void j02AMemberFoundBySearchIsTheMemberThePageActsOn() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "search:searchap=nothing",
                "search:searchap=货币", "click:imagedown", "item:barsycnbymember");
        assertTrue(out.contains("showTipNotification: 暂无相关数据。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 当前选中的是最后一条内容。\nshowConfirm: 是否同步 Cash|货币资金 的动态计算? [barsycnbymemberleaf]\n"), out);
    }

    /**
     * Runs the data type correction on RENT, which is numeric but mapped to a text column. The
     * field is remapped to numext1, and the stored row's value moves from textext1 into numext1.
     */
    @Test
    void j02ANumericFieldOnATextColumnIsMovedToANumberColumnWithItsValues() throws Exception {
        // j01/extcorrect.json: field RENT (8102, numeric) mapped on textext1, correction switched on for the model, one data row of group G1 holding "12.50"
        String data = J01Data.copyWithExtra("/j01/extcorrect.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "item:datatypecorrect");
        assertTrue(out.endsWith("showSuccessNotification: 矫正成功。\n"), out);
        JSONObject store = J01Data.store(data);
        JSONObject field = store.getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L).findFirst().get();
        assertEquals("numext1", field.getString("fieldmapped"));
        JSONObject row = store.getJSONArray("bcm_extenddata").getJSONObject(0);
        // stripTrailingZeros makes 12.50 and 12.5 print alike. The quotes make an emptied text
        // column print as '' and a null as 'null'.
        assertEquals("12.5 ''", row.getBigDecimal("numext1").stripTrailingZeros().toPlainString() + " '" + row.getString("textext1") + "'");
    }

    /**
     * Sets the model field to M2 (7201). The page caches the new model id and M2's account
     * dimension 7202 as the selection, and stores the choice as a bcm_userselect row for model
     * 7201.
     */
    @Test
    void j02ThePageSwitchedToAnotherModelShowsItsDimensionsAndRemembersTheChoice() throws Exception {
        // j01/model2.json: model M2 (7201) with its account dimension (7202)
        String data = J01Data.copyWithExtra("/j01/model2.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "set:model=7201");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 7201\n"), out);
        assertTrue(out.contains("pageCache.put: select = 7202\n"), out);
        JSONArray choices = J01Data.store(data).getJSONArray("bcm_userselect");
        assertTrue(choices.stream().anyMatch(c -> "7201".equals(((JSONObject) c).getString("model"))), choices.toString());
    }

    /**
     * Shows Currency first and then InternalCompany, ticks the group ICG, deletes it and answers
     * Yes in the close callback. Both tables are left with only InternalCompany and ICNone, so ICY
     * below ICG went with it.
     */
    @Test
    void j02AnIntercompanyGroupDeletedTakesTheMembersBelowItAndTheirBaseMembers() throws Exception {
        // j01/icgroup.json as above; the page shows another dimension first, as J02DimensionListTest deletes a leaf
        String data = J01Data.copyWithExtra("/j01/icgroup.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"),
                "select:billlistap=bcm_icmembertree:9961", "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showSuccessNotification: 删除成功。\n"), out);
        JSONObject store = J01Data.store(data);
        // The two lists are printed in stored order, which differs between the tree table and the
        // base member table.
        assertEquals("[InternalCompany, ICNone] [ICNone, InternalCompany]", numbers(store.getJSONArray("bcm_icmembertree")) + " " + numbers(store.getJSONArray("bcm_intercompanymember")));
    }

    /**
     * Simulates the memresearch close callback that a member page returns to, with the account
     * tree as its value. The first bcm_dimchangeschedule row then names the account dimension,
     * model 7101 and scheme 0.
     */
    @Test
    void j02AMemberPageClosedStampsItsDimensionsChangeTime() throws Exception {
        // memresearch: the callback the page sets on the member pages it opens
        String data = J01Data.copyWithExtra();
        long account = J01Data.id("bcm_dimension", "Account");
        Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm",
                "nodeclick:treeviewap=" + account, "closed:memresearch=\"bcm_accountmembertree\"");
        JSONObject stamp = J01Data.store(data).getJSONArray("bcm_dimchangeschedule").getJSONObject(0);
        assertEquals(account + " 7101 0", stamp.getLongValue("dimid") + " " + stamp.getLongValue("model") + " " + stamp.getLongValue("cslschemeid"));
        // Only the presence of changetime is checked, not its value.
        assertTrue(stamp.getString("changetime") != null, stamp.toString());
    }

    /**
     * Saves the defaults of the adjustment entry page while the stored default names account
     * Retired (9994), which the model no longer holds. The tip joins the dimension and member
     * numbers ("AccountRetired"), and bcm_defaultvalue still holds its single earlier row.
     */
    @Test
    void j02DefaultsHoldingAMemberDeletedSinceAreNotSavedAndTheMemberIsNamed() throws Exception {
        // j01/staledefault.json: the user's stored default of the adjustment entry page, account Retired (9994), which the model no longer holds;
        // the page as J02DimensionListTest opens it
        String data = J01Data.copyWithExtra("/j01/staledefault.json");
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "set:usedinmenu=bcm_adjustoffset_entry", "item:bar_save");
        assertTrue(out.contains("showTipNotification: AccountRetired已被删除，保存失败。\n"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_defaultvalue").size());
    }

    /**
     * Adds a date field (datatype 4) to G1 when its two date columns are already taken. The save
     * is refused with the limit tip, and nothing in bcm_structofextend mentions PAID.
     */
    @Test
    void j02AnExtendedFieldPastItsGroupsColumnsOfThatTypeIsRefused() throws Exception {
        // j01/extdates.json: group G1 (type 1, two date columns by ExtFieldNum) already maps SIGNED and ENDS on dateext1 and dateext2; the page as
        // J02ExtMemberTest opens it for a new field
        String data = J01Data.copyWithExtra("/j01/extdates.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"", "field:disentry=entry", "set:number=PAID",
                "set:name=Paid", "set:datatype=4", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 该数据类型字段成员已达到上限\n"), out);
        assertTrue(!J01Data.store(data).getJSONArray("bcm_structofextend").toString().contains("PAID"), out);
    }

    /**
     * Changes the saved numeric field RENT to a date field and saves it. The field is stored as
     * type 4 on dateext1, the first date column of its group.
     */
    @Test
    void j02ASavedNumericFieldTurnedIntoADateFieldTakesTheGroupsFirstDateColumn() throws Exception {
        // j01/exttype.json: field RENT (8102, numeric) on numext1; opened for edit as J02ExtMemberTest opens it
        String data = J01Data.copyWithExtra("/j01/exttype.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "field:disentry=entry", "set:datatype=4", "item:bar_save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        JSONObject field = J01Data.store(data).getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L)
                .findFirst().get();
        assertEquals("4 dateext1", field.getString("datatype") + " " + field.getString("fieldmapped"));
    }

    /**
     * Tree rows count from 0, so row 2 is PL. The form parameters carry PL's id, and the line
     * closes with nodeId set to the account dimension.
     */
    @Test
    void j02AMembersLinkInTheDimensionTreeOpensItsPageForEditing() throws Exception {
        // rows of the account tree: Account, BS, PL, ...; the link of PL's number clicked
        long account = J01Data.id("bcm_dimension", "Account");
        long pl = J01Data.id("bcm_accountmembertree", "PL");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + account, "hyperlink:treeentryentity=number,2");
        // dimnodetype 1: a stored member
        assertTrue(out.contains("showForm: bcm_accountmembertree {formId=bcm_accountmembertree, pkId=" + pl + ", dimnodetype=1, dimensionId=" + account
                + ", pageItem=null, id=" + pl + ", issysmember=1, KEY_MODEL_ID=7101, pageId="), out);
        assertTrue(out.endsWith(", nodeId=" + account + "}\n"), out);
    }

    /**
     * Returns the numbers of the rows in array order as list text, for example "[InternalCompany,
     * ICNone]".
     */
    private static String numbers(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("number")).collect(java.util.stream.Collectors.toList()).toString();
    }

    /**
     * Expanding row 1 (BS) and then row 3 (R1038) puts the shared copy of AR at row 6. The form
     * opens on the copy's own id 8851 with node type 2, the storage label 共享 and the system member
     * flag 0.
     */
    @Test
    void j02ASharedMembersLinkOpensItsCopyAsAShare() throws Exception {
        // j01/sharedar.json: AR shared (storage type 3) under R1038; BS and R1038 expanded, the copy's number clicked (row 6)
        long account = J01Data.id("bcm_dimension", "Account");
        String out = Launcher.run(J01Data.copyWithExtra("/j01/sharedar.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + account, "expand:treeentryentity=1",
                "expand:treeentryentity=3", "hyperlink:treeentryentity=number,6");
        // dimnodetype 2: a share, shown as 共享; the page takes the copy found by its long number
        assertTrue(out.contains("showForm: bcm_accountmembertree {formId=bcm_accountmembertree, pkId=8851, dimnodetype=2, dimensionId=" + account
                + ", pageItem=null, isstorage=共享, id=8851, issysmember=0, KEY_MODEL_ID=7101, pageId="), out);
    }

    /**
     * With ten properties already on Account, an eleventh is refused. The store's full JSON text
     * contains no "Region" anywhere.
     */
    @Test
    void j02AnEleventhDefinedPropertyOfADimensionIsRefused() throws Exception {
        // j01/tenproperties.json: Account holds ten properties; the add page as J02DimensionPagesTest opens it
        String data = J01Data.copyWithExtra("/j01/tenproperties.json");
        String out = Launcher.run(data, "form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:dimensionName=\"科目\"", "field:name=locale",
                "set:number=Region", "set:name=区域", "click:bar_add");
        assertTrue(out.endsWith("showTipNotification: 自定义属性个数不能超过10个。\n"), out);
        assertTrue(!J01Data.store(data).toJSONString().contains("Region"), out);
    }

    /**
     * Adds one row, sets its dimension to Account but gives it no member, and saves. The save is
     * refused, and the store has no bcm_defaultvalue array at all, so nothing was written.
     */
    @Test
    void j02ADefaultRowWithoutItsMemberIsNotSaved() throws Exception {
        // the default value page as J02DimensionListTest opens it; a row of Account left without its member
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "rows:entryentity=1", "set:usedinmenu=bcm_adjustoffset_entry", "select:entryentity=0", "set:entryentity.dimension[0]=Account", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 存在没有录入的信息。\n"), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue") == null, out);
    }

    /**
     * Opens the display settings, returns show_table through their close callback and lists the
     * table's number and accountscale columns. Cash shows 4, and AR, with no scale, shows null.
     */
    @Test
    void j02TheTableDisplayShowsAnAccountsScale() throws Exception {
        // j01/scale.json: Cash's scale 4; the table display as J02TableDisplayTest shows it
        String out = Launcher.run(J01Data.copyWithExtra("/j01/scale.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"),
                "item:showconfig", "closed:show_config_callback=\"show_table\"", "list@billlistapcom:number,accountscale");
        assertTrue(out.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "Cash") + ", number=Cash, accountscale=4, status=}\n"), out);
        assertTrue(out.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "AR") + ", number=AR, accountscale=null, status=}\n"), out);
    }

    /**
     * In the rpt app the model picker is filtered to report types 2 and 5.
     */
    @Test
    void j02TheModelOfTheDimensionPageInTheReportAppIsPickedAmongReportAndPublicModels() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:rpt", "f7:model");
        // report types 2 (RPT) and 5 (PUB)
        assertTrue(out.contains("f7: model bcm_model {} [] [] filter=ReportType in [2, 5]\n"), out);
    }

    /**
     * Opens the single member picker on the Entity tree for a user who is not the model's
     * administrator. The tree shown keeps Entity, RateEntity and RatePreset and leaves out E01.
     */
    @Test
    void j02TheMemberPickerLeavesOutTheOrgsTheUserMayNotSee() throws Exception {
        // j01/noperm.json: model 7101's administrator is another user; user 1 holds no permission (3) on E01 (j01/orgs.json)
        String out = Launcher.run(J01Data.copyWithExtra("/j01/orgs.json", "/j01/noperm.json"), "form", "bcm_singlememberf7",
                SingleMemberF7Plugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:memberentity=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "show:treeentryentity");
        // without it the picker lists Entity, RateEntity, E01 and RatePreset
        assertTrue(out.endsWith("show: treeentryentity = [{id=7360877437104265, number=Entity, name=组织, longnumber=Entity, isleaf=false, storagetype=1}, "
                + "{id=7360877437104266, number=RateEntity, name=汇率组织, longnumber=Entity!RateEntity, isleaf=false, storagetype=4}, "
                + "{id=7360877437104267, number=RatePreset, name=预置汇率方案, longnumber=Entity!RateEntity!RatePreset, isleaf=true, storagetype=4}]\n"), out);
    }

    /**
     * Sets scenario, year and period but clears cslscheme, then exports. The export stops with the
     * filter tip.
     */
    @Test
    void j02TheOrgViewWithoutItsViewIsNotExported() throws Exception {
        // the org view as J02OrgViewExportTest opens it, its view (consolidation scheme) left empty
        String out = Launcher.run(J01Data.copyWithExtra("/j01/orgs.json"), "form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm",
                "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"",
                "field:cslscheme=bcm_cslscheme", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
                "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:cslscheme=", "item:bar_export");
        assertTrue(out.endsWith("showTipNotification: 请选择正确的过滤条件\n"), out);
    }

    /**
     * BS (row 1) is expanded so that R1003 is row 2. Its OLAP cell makes the cut fail.
     */
    @Test
    void j02AStoredMemberHoldingDataIsNotCut() throws Exception {
        // j01/extra.json: an OLAP cell of R1003 (stored); BS expanded, R1003 (row 2) cut
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"),
                "expand:treeentryentity=1", "select:treeentryentity=2", "item:baritemcut");
        assertTrue(out.endsWith("showTipNotification: 该维度成员已存在多维数据，剪切失败。\n"), out);
    }

    /** The dimension page on the account dimension, then the steps. */
    static String dimensionPage(String data, String... steps) throws Exception {
        // The page is opened on the account dimension before the given steps run. The method is
        // not private, so other tests in this package can call it too.
        return Launcher.run(J01Data.concat(data, new String[] {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account")}, steps));
    }

    /** The dimension page on the org dimension's default org view, then the steps. */
    private static String orgView(String data, String... steps) throws Exception {
        // The array is two longer than steps because two clicks come first: the Entity dimension
        // must be shown before its view node in cslschemetree can be clicked.
        String[] all = new String[steps.length + 2];
        all[0] = "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity");
        all[1] = "nodeclick:cslschemetree=7360877437104469";
        // The caller's steps are copied in from index 2, after the two clicks.
        System.arraycopy(steps, 0, all, 2, steps.length);
        // dimensionPage clicks Account first, so the Entity click here switches the page to the
        // org dimension.
        return dimensionPage(data, all);
    }

    /**
     * Expanding BS and then R1038 puts AP at row 4. The cut is refused because R1038 is also
     * shared under PL. The cached cut set is cleared to null, and AP is still listed.
     */
    @Test
    void j02AMemberWhoseParentIsSharedElsewhereIsNotCut() throws Exception {
        // j01/sharedr1038.json: R1038 shared under PL; rows after BS and R1038 expanded: Account, BS, R1003, R1038, AP, Capital, ...
        String out = dimensionPage(J01Data.copyWithExtra("/j01/sharedr1038.json"), "expand:treeentryentity=1", "expand:treeentryentity=3",
                "select:treeentryentity=4", "item:baritemcut", "show:treeentryentity");
        assertTrue(out.contains("number=AP"), out);
        assertTrue(out.contains("showTipNotification: 该维度成员父级已共享至其他成员下，不支持剪切。\n"), out);
        assertTrue(out.contains("pageCache.put: allcutmember = null\n"), out);
    }

    /**
     * Cuts OT (row 5) and tries to paste it under the leaf DEP (row 6), which holds a cell. The
     * paste is refused, and the member 9741 keeps its stored parent.
     */
    @Test
    void j02NothingIsPastedBelowALeafHoldingData() throws Exception {
        // rows: Account, BS, PL, CF, Rate, OT, DEP (j01/accounts.json); j01/depdata.json: a cell of the leaf DEP; OT cut, pasted on DEP
        String data = J01Data.copyWithExtra("/j01/accounts.json", "/j01/depdata.json");
        String out = dimensionPage(data, "select:treeentryentity=5", "item:baritemcut", "select:treeentryentity=6", "item:baritempaste");
        // on OT itself it is asked and moved (J02DimensionListTest)
        assertTrue(out.endsWith("showTipNotification: 被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。\n"), out);
        assertEquals(7360877437104243L, QueryServiceHelper.queryOne("bcm_accountmembertree", "parent", new QFilter("id", "=", 9741L).toArray()).getLong("parent"));
    }

    /**
     * Two cases, each on its own data string. DEP, named on a linkage mapping's row, is refused
     * with the linkage tip. E01, the investee of an ownership relation, is refused on the org view
     * with a message that lists the relation's scenario, year, period and org, and E01 stays
     * stored.
     */
    @Test
    void j02MembersALinkageMappingOrAnOwnershipRelationUsesAreNotDeleted() throws Exception {
        // j01/linked.json: DEP (row 6 of j01/accounts.json) on a linkage mapping's row
        String data = J01Data.copyWithExtra("/j01/accounts.json", "/j01/linked.json");
        String out = dimensionPage(data, "select:treeentryentity=6", "item:baritemdel");
        assertTrue(out.endsWith("showTipNotification: 成员或者下级成员被主附联动设置引用，删除失败。\n"), out);
        // j01/invrel.json: E01 (j01/orgs.json, row 2 of the org view's tree) the investee of an ownership relation
        data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/invrel.json");
        out = orgView(data, "select:treeentryentity=2", "item:baritemdel");
        // the relations it lists are the message's detail, which the stand-in does not print
        assertTrue(out.endsWith("showMessage: 该维度成员或其共享成员已被引用，不允许删除。 | 存在以下合并所有权投资关系数据：\n【MRpt】【FY2026】【M_M01】【Entity】\n"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("number", "=", "E01").toArray()).size());
    }

    /**
     * Chooses a user-defined dimension and confirms the second question. Six already exist, so the
     * addition is refused after that confirm.
     */
    @Test
    void j02NoSeventhUserDefinedDimensionIsAdded() throws Exception {
        // j01/sixdims.json: six user-defined dimensions; a user-defined one chosen ("1") and confirmed, as J02DimensionListTest adds one
        String out = dimensionPage(J01Data.copyWithExtra("/j01/sixdims.json"), "click:btnadd", "closed:addNewDim=\"1\"", "confirm:addnewdim_confirm_two=Yes");
        assertTrue(out.endsWith("[addnewdim_confirm_two]\nshowTipNotification: 同体系内的自定义维度数不能大于6个。\n"), out);
    }

    /**
     * Three refusals: a child under DEP, which holds a cell; a sibling of the org root (row 0);
     * and a child under E01, which RateEntity names as its controlling org. For the last one the
     * log must also show no form being opened.
     */
    @Test
    void j02NoMemberIsAddedBelowALeafHoldingDataBesideTheOrgRootNorBelowAControllingOrg() throws Exception {
        // DEP (row 6) holding a cell, as above
        String out = dimensionPage(J01Data.copyWithExtra("/j01/accounts.json", "/j01/depdata.json"), "select:treeentryentity=6", "item:baritemaddsub");
        assertTrue(out.endsWith("showTipNotification: 该维度成员已存在多维数据并且为明细成员，新增下级失败。\n"), out);
        out = orgView(J01Data.copyWithExtra(), "select:treeentryentity=0", "item:baritemaddlevel");
        assertTrue(out.endsWith("showTipNotification: 组织根成员不能重复添加，请选中其它成员！\n"), out);
        // j01/ctrlorg.json: RateEntity names E01 (j01/orgs.json, row 2) its controlling org
        out = orgView(J01Data.copyWithExtra("/j01/orgs.json", "/j01/ctrlorg.json"), "select:treeentryentity=2", "item:baritemaddsub");
        assertTrue(out.endsWith("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。\n") && !out.contains("showForm"), out);
    }

    /**
     * The system import opens bcm_import_org for the default view's scheme. Once the notlegal
     * fixture makes that view non-legal, the import is refused with a tip.
     */
    @Test
    void j02OrgsAreImportedFromTheSystemIntoALegalOrgViewOnly() throws Exception {
        String out = orgView(J01Data.copyWithExtra(), "item:baritemsysimp");
        assertTrue(out.contains("showForm: bcm_import_org {") && out.contains("schemeid=7360877437104469"), out);
        // j01/notlegal.json: the default org view made no legal view
        out = orgView(J01Data.copyWithExtra("/j01/notlegal.json"), "item:baritemsysimp");
        assertTrue(out.endsWith("showTipNotification: 非法定视图不能导入组织\n"), out);
    }

    /**
     * Switches to the Process dimension and tries to add a member by sharing from row 1. The page
     * refuses, and the sharing list is never opened.
     */
    @Test
    void j02NoProcessMemberIsMadeBySharing() throws Exception {
        String out = dimensionPage(J01Data.copyWithExtra(), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Process"), "select:treeentryentity=1",
                "item:baritemaddshare");
        // on the account dimension the sharing page opens (J02DimensionTest)
        assertTrue(out.endsWith("showTipNotification: 当前维度不可通过新增共享方式创建新成员。\n") && !out.contains("bcm_sharinglist"), out);
    }

    /**
     * Moving the adjustment period up is refused, and the stored dseq of 9781 is still 9.
     */
    @Test
    void j02AnAdjustmentPeriodKeepsItsPlace() throws Exception {
        // j01/adjperiod.json: the adjustment period M_A12, last row (20) of the period tree, after M_M12
        String out = dimensionPage(J01Data.copyWithExtra("/j01/adjperiod.json"), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Period"),
                "select:treeentryentity=20", "item:baritemup");
        assertTrue(out.endsWith("showTipNotification: 调整期不支持上下移动。\n"), out);
        assertEquals(9, QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", 9781L).toArray()).getInt("dseq"));
    }

    /**
     * DEP, named in a check template's detail row, is refused for deletion and is still stored.
     */
    @Test
    void j02AnAccountACheckTemplateUsesIsNotDeleted() throws Exception {
        // j01/checktmpl.json: DEP (row 6 of j01/accounts.json) in a check template's detail row (t_bcm_checktmpl_detail)
        String data = J01Data.copyWithExtra("/j01/accounts.json", "/j01/checktmpl.json");
        String out = dimensionPage(data, "select:treeentryentity=6", "item:baritemdel");
        assertTrue(out.endsWith("showTipNotification: 成员或者下级成员被对账模板引用，删除失败。\n"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("number", "=", "DEP").toArray()).size());
    }

    /**
     * Ticks both parents (9761 and 9763) in one delete and answers Yes. The number filter with
     * "in" then finds none of the four members in either the tree table or the base member table.
     */
    @Test
    void twoIntercompanyParentsDeletedTogetherTakeBothTheirChildren() throws Exception {
        // j01/ic2.json: ICP1 over ICC1 and ICP2 over ICC2; the page as J02IcDeleteTest opens it
        String out = Launcher.run(J01Data.copyWithExtra("/j01/ic2.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9761,9763",
                "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        String[] numbers = {"ICP1", "ICC1", "ICP2", "ICC2"};
        assertEquals(0, QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter("number", "in", numbers).toArray()).size());
        assertEquals(0, QueryServiceHelper.query("bcm_intercompanymember", "id", new QFilter("number", "in", numbers).toArray()).size());
    }

    /**
     * Sets the combo field bizchangetype on the org view. The only check is that no "exception"
     * text appears in the log.
     */
    @Test
    void aTextFieldOfTheOrgViewChangesWithoutFailing() throws Exception {
        // the page as J02OrgViewTest opens it; the business change type is a combo (text)
        String out = Launcher.run(J01Data.copyWithExtra("/j01/orgs.json"), "form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm",
                "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:bizchangetype=text", "set:bizchangetype=1");
        assertFalse(out.contains("exception"), out);
    }

    /**
     * Hides row 0, the stored R1003 default, and saves. The store still has exactly one default
     * row and it is now hidden, so the save updated that row rather than adding another.
     */
    @Test
    void aDefaultValueHiddenOnTheGridIsSavedHidden() throws Exception {
        // j01/default.json: the user's stored default of Account (R1003) on the adjustment entry page, shown; the page as
        // the test above opens it
        String data = J01Data.copyWithExtra("/j01/default.json");
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "set:usedinmenu=bcm_adjustoffset_entry", "set:entryentity.hiden[0]=true", "item:bar_save");
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_defaultvalue").size(), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue").getJSONObject(0).getBooleanValue("hiden"), out);
    }

    /**
     * Imports the same row twice for the numeric enum item Score with the value 12. The log line
     * for row 1 carries the already-exists refusal, and bcm_enum_import holds one row.
     */
    @Test
    void aNumericEnumValueImportedAgainWithoutItsDecimalsIsRefused() throws Exception {
        // j01/enum.json: Account's numeric (type 5) enum item Score; the import page of Account in M1 as J02EnumImportTest opens it
        String data = J01Data.copyWithExtra("/j01/enum.json");
        // The row text is built once and put into the import array twice, so both rows are
        // identical.
        String row = "{\"model_shownumber\":\"M1\",\"dimension_number\":\"Account\",\"name\":\"Score\",\"datatype\":\"5\",\"enumvalue\":\"12\"}";
        String out = Launcher.run(data, "import", DemensionEnumImport.class.getName(), "bcm_enumvalue", "[" + row + "," + row + "]",
                "parentparam:KEY_MODEL_ID=\"7101\"", "parentparam:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"");
        assertTrue(out.contains("row 1: imported [] [本条数据已存在，无法新增]"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_enum_import").size(), out);
    }
}

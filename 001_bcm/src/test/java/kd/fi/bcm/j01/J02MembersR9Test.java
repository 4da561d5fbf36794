package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2 actions first driven in round 9: the intercompany list with and without subordinates (round 8's can't); a member found by search is the one the page acts
 * on (round 8's can't); an extended field's data type corrected onto a column of its type; the page switched to another model; an intercompany group deleted
 * with its members; a member page closed stamps its dimension's change time; defaults holding a member deleted since are not saved; an extended field past
 * its group's columns of that type refused; a saved field turned into a date field takes a date column; a member's link in the tree opens its page for edit. */
class J02MembersR9Test {
    @Test
    void j02TheIntercompanyListShowsTheFocusedGroupWithAllBelowOrOnlyItsChildren() throws Exception {
        // j01r9/icgroup.json: group ICG (9961) under InternalCompany, ICY (9963) under ICG; ticking ICY names the list's entity, as the
        // form's metadata binds billlistap to bcm_icmembertree
        String out = Launcher.run(J01Data.copyWithExtra("/j01r9/icgroup.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:includesubordinates=boolean",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9963",
                "nodeclick:treeleft=9961", "list@billlistap:number", "set:includesubordinates=false", "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=9961, number=ICG}\nrow: {id=9963, number=ICY}\n"
                + "pageCache.put: LeftTreeFocusNodeId = 9961\nrow: {id=9963, number=ICY}\n"), out);
    }

    @Test
    void j02AMemberFoundBySearchIsTheMemberThePageActsOn() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "search:searchap=nothing",
                "search:searchap=货币", "click:imagedown", "item:barsycnbymember");
        assertTrue(out.contains("showTipNotification: 暂无相关数据。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 当前选中的是最后一条内容。\nshowConfirm: 是否同步 Cash|货币资金 的动态计算? [barsycnbymemberleaf]\n"), out);
    }

    @Test
    void j02ANumericFieldOnATextColumnIsMovedToANumberColumnWithItsValues() throws Exception {
        // j01r9/extcorrect.json: field RENT (8102, numeric) mapped on textext1, correction switched on for the model, one data row of group G1 holding "12.50"
        String data = J01Data.copyWithExtra("/j01r9/extcorrect.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "item:datatypecorrect");
        assertTrue(out.endsWith("showSuccessNotification: 矫正成功。\n"), out);
        JSONObject store = J01Data.store(data);
        JSONObject field = store.getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L).findFirst().get();
        assertEquals("numext1", field.getString("fieldmapped"));
        JSONObject row = store.getJSONArray("bcm_extenddata").getJSONObject(0);
        assertEquals("12.5 ''", row.getBigDecimal("numext1").stripTrailingZeros().toPlainString() + " '" + row.getString("textext1") + "'");
    }

    @Test
    void j02ThePageSwitchedToAnotherModelShowsItsDimensionsAndRemembersTheChoice() throws Exception {
        // j01r9/model2.json: model M2 (7201) with its account dimension (7202)
        String data = J01Data.copyWithExtra("/j01r9/model2.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "set:model=7201");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 7201\n"), out);
        assertTrue(out.contains("pageCache.put: select = 7202\n"), out);
        JSONArray choices = J01Data.store(data).getJSONArray("bcm_userselect");
        assertTrue(choices.stream().anyMatch(c -> "7201".equals(((JSONObject) c).getString("model"))), choices.toString());
    }

    @Test
    void j02AnIntercompanyGroupDeletedTakesTheMembersBelowItAndTheirBaseMembers() throws Exception {
        // j01r9/icgroup.json as above; the page shows another dimension first, as J02DimensionListR5Test deletes a leaf
        String data = J01Data.copyWithExtra("/j01r9/icgroup.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"), "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"),
                "select:billlistap=bcm_icmembertree:9961", "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showSuccessNotification: 删除成功。\n"), out);
        JSONObject store = J01Data.store(data);
        assertEquals("[InternalCompany, ICNone] [ICNone, InternalCompany]", numbers(store.getJSONArray("bcm_icmembertree")) + " " + numbers(store.getJSONArray("bcm_intercompanymember")));
    }

    @Test
    void j02AMemberPageClosedStampsItsDimensionsChangeTime() throws Exception {
        // memresearch: the callback the page sets on the member pages it opens
        String data = J01Data.copyWithExtra();
        long account = J01Data.id("bcm_dimension", "Account");
        Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm",
                "nodeclick:treeviewap=" + account, "closed:memresearch=\"bcm_accountmembertree\"");
        JSONObject stamp = J01Data.store(data).getJSONArray("bcm_dimchangeschedule").getJSONObject(0);
        assertEquals(account + " 7101 0", stamp.getLongValue("dimid") + " " + stamp.getLongValue("model") + " " + stamp.getLongValue("cslschemeid"));
        assertTrue(stamp.getString("changetime") != null, stamp.toString());
    }

    @Test
    void j02DefaultsHoldingAMemberDeletedSinceAreNotSavedAndTheMemberIsNamed() throws Exception {
        // j01r9/staledefault.json: the user's stored default of the adjustment entry page, account Retired (9994), which the model no longer holds;
        // the page as J02DimensionListR7Test opens it
        String data = J01Data.copyWithExtra("/j01r9/staledefault.json");
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "set:usedinmenu=bcm_adjustoffset_entry", "item:bar_save");
        assertTrue(out.contains("showTipNotification: AccountRetired已被删除，保存失败。\n"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_defaultvalue").size());
    }

    @Test
    void j02AnExtendedFieldPastItsGroupsColumnsOfThatTypeIsRefused() throws Exception {
        // j01r9/extdates.json: group G1 (type 1, two date columns by ExtFieldNum) already maps SIGNED and ENDS on dateext1 and dateext2; the page as
        // J02ExtMemberR7Test opens it for a new field
        String data = J01Data.copyWithExtra("/j01r9/extdates.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"", "field:disentry=entry", "set:number=PAID",
                "set:name=Paid", "set:datatype=4", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 该数据类型字段成员已达到上限\n"), out);
        assertTrue(!J01Data.store(data).getJSONArray("bcm_structofextend").toString().contains("PAID"), out);
    }

    @Test
    void j02ASavedNumericFieldTurnedIntoADateFieldTakesTheGroupsFirstDateColumn() throws Exception {
        // j01r9/exttype.json: field RENT (8102, numeric) on numext1; opened for edit as J02ExtMemberR7Test opens it
        String data = J01Data.copyWithExtra("/j01r9/exttype.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "field:disentry=entry", "set:datatype=4", "item:bar_save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        JSONObject field = J01Data.store(data).getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L)
                .findFirst().get();
        assertEquals("4 dateext1", field.getString("datatype") + " " + field.getString("fieldmapped"));
    }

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

    private static String numbers(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("number")).collect(java.util.stream.Collectors.toList()).toString();
    }
}

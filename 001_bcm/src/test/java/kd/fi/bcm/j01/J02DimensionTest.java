/*
 * Drives the dimension list, sharing, user-defined dimension and extended-field form plugins
 * through scripted steps with Launcher.run, each test starting from J01Data.copyWithExtra. Each
 * test then checks either the text the run returns or the records left in the store. The arguments
 * to a run name the page, its plugin class and its parameters, followed by the user steps in the
 * order they happen. Several tests pass the same data string to a later QueryServiceHelper or
 * J01Data.store call, so they read what that run saved. No state is kept between tests.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;
import kd.fi.bcm.formplugin.selfdefine.CreateDynDimensionPlugin;

/**
 * J2 actions: an adjustment period offered for a month only; the sharing page opened for an account, a member its search finds shared; an org renamed from the platform by the introduction; a user-defined dimension's confirm after its save gives the integration schemes its default member.
 * <p>
 * J2: the dimension page's code-table mapping opens in a tab of its own; an extended group left out of merging takes no offsetting;
 * a user group added to an extended field's permissions is stored with the field.
 */
class J02DimensionTest {
    /**
     * Row indices follow the list in the comment below: row 3 is M_Q1 and row 4 is M_M01. The
     * first addadjust is clicked on the quarter and the second on the month.
     */
    @Test
    void j02AnAdjustmentPeriodIsAddedBesideAMonthOnly() throws Exception {
        // rows: Period, M_YearTotal, M_HF1, M_Q1, M_M01
        String out = Launcher.run(J01Data.copyWithExtra("/j01/adjust.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Period"),
                "select:treeentryentity=3", "item:addadjust", "select:treeentryentity=4", "item:addadjust");
        // The addadjust item must be visible once the Period dimension is clicked, or neither
        // click could reach the plugin.
        assertTrue(out.contains("setVisible: [addadjust] = true"), out);
        // The tip is directly followed by showForm in one string. So the quarter click produced
        // only the refusal, and the month click opened bcm_periodmembertree with M_M01's id and
        // level 5.
        assertTrue(out.contains("showTipNotification: 仅允许选择月度期间添加调整期。\nshowForm: bcm_periodmembertree {dimensionId="
                + J01Data.id("bcm_dimension", "Period") + ", level=5, opType=new, entityId=bcm_periodmembertree, id="
                + J01Data.id("bcm_periodmembertree", "M_M01") + ", KEY_MODEL_ID=7101, pageid="), out);
        // endsWith proves that the parameter map closing the month's showForm is the last output,
        // with actionName baritemaddlevel.
        assertTrue(out.endsWith(", dimensionName=期间, actionName=baritemaddlevel}\n"), out);
    }

    @Test
    void j02SharingAnAccountOpensTheSharingPageWithWhatItReads() throws Exception {
        // the parameters J02SharingTreeTest and J02MemberActionsTest hand NewSharingTree
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "select:treeentryentity=3",
                "item:baritemaddshare");
        // Opening the sharing page must be the last thing the click does. memberentity points the
        // page at Account's member table, bcm_accountmembertree.
        assertTrue(out.endsWith("showForm: bcm_sharinglist {dimensionId=" + J01Data.id("bcm_dimension", "Account")
                + ", dimensionnumber=Account, opType=new, KEY_MODEL_ID=7101, dimensionname=科目, memberentity=bcm_accountmembertree}\n"), out);
    }

    @Test
    void j02AMemberFoundByTheSharingPagesSearchIsSharedUnderTheChosenParent() throws Exception {
        // The same data string is passed to the run and read back by the query below, so the query
        // sees what bar_add saved.
        String data = J01Data.copyWithExtra();
        long pl = J01Data.id("bcm_accountmembertree", "PL");
        // The search text is lowercase cf and still finds member CF. The step order is: find the
        // member, click PL in the right tree, move the member across with btngo, then save with
        // bar_add.
        Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "search:searchapleft=cf", "nodeclick:treeright=" + pl,
                "click:btngo", "click:bar_add");
        // The storagetype filter of 3 separates the record this run added from the CF member the
        // search found. With the other two filters, queryOne then returns that one row.
        DynamicObject share = QueryServiceHelper.queryOne("bcm_accountmembertree", "parent,longnumber",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "CF"), new QFilter("storagetype", "=", "3")});
        assertEquals(pl, share.getLong("parent"));
        // The long number joins dimension, parent and member with "!": Account, then PL, then CF.
        assertEquals("Account!PL!CF", share.getString("longnumber"));
    }

    @Test
    void j02IntroducingTheEntityDimensionTakesAnOrgsNewNameFromThePlatform() throws Exception {
        // orgs.json and orgname.json are added to the base data before the Entity dimension is
        // introduced.
        String data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/orgname.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity"), "item:introducesynchro");
        // The success notification shows that the synchronisation finished before its stored
        // results are checked.
        assertTrue(out.contains("showSuccessNotification: 同步更新完成。\n"), out);
        JSONObject e01 = null;
        // The loop keeps the last row numbered E01. If there is none, e01 stays null and the next
        // assertion fails with a NullPointerException.
        for (Object o : J01Data.store(data).getJSONArray("bcm_entitymembertree")) {
            e01 = "E01".equals(((JSONObject) o).getString("number")) ? (JSONObject) o : e01;
        }
        assertEquals("Subsidiary One", e01.getString("name"));
        assertEquals("S-One", e01.getString("simplename"));
        // the old name ends the day before; the new one starts today
        JSONArray names = e01.getJSONArray("namechangerds");
        // Exactly two name-change records are expected: the first closed with nameexpdate, the
        // second holding the new name.
        assertEquals(2, names.size());
        assertTrue(names.getJSONObject(0).containsKey("nameexpdate"));
        assertEquals("Subsidiary One", names.getJSONObject(1).getString("namerds"));
    }

    @Test
    void j02ConfirmingASavedUserDefinedDimensionGivesEachSchemeItsNoneMemberOnce() throws Exception {
        // Both runs below share this data, so the second run starts from what the first one
        // stored.
        String data = J01Data.copyWithExtra("/j01/dimmap.json");
        String[] page = {"form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "pk:9901"};
        // The first run confirms before any save, saves, then confirms again. The second run
        // repeats save and confirm on the same pk, 9901.
        Launcher.run(J01Data.concat(data, page, "set:name=Clients", "click:bar_confirm", "op:save", "click:bar_confirm"));
        Launcher.run(J01Data.concat(data, page, "op:save", "click:bar_confirm"));
        JSONArray maps = J01Data.store(data).getJSONArray("bcm_isdimmap");
        // Only one bcm_isdimmap record may exist after both confirms, so the repeated confirm adds
        // no duplicate.
        assertEquals(1, maps.size());
        JSONObject target = maps.getJSONObject(0).getJSONArray("isdimmaptargentry").getJSONObject(0);
        // Scheme 9904 and target dimension 9901 tie the map to the dimmap.json scheme and to the
        // dimension confirmed above.
        assertEquals(9904L, maps.getJSONObject(0).getLongValue("scheme"));
        assertEquals(9901L, target.getLongValue("tagdimension_id"));
        // The first default-value row of the first target entry carries member number CCNone.
        assertEquals("CCNone", target.getJSONArray("isdimmaptargdefval").getJSONObject(0).getString("targetmemnum"));
    }

    @Test
    void theCodeMappingOpensInANewTab() throws Exception {
        // J02MembersTest.dimensionPage opens the dimension page with the given step appended.
        String out = J02MembersTest.dimensionPage(J01Data.copyWithExtra(), "item:setmapping");
        // endsWith requires that showForm with bos_list and bcm_bdmapping is the last output of
        // the setmapping click.
        assertTrue(out.endsWith("showForm: bos_list bcm_bdmapping\n"), out);
    }

    @Test
    void aGroupLeftOutOfMergingLosesItsOffsetting() throws Exception {
        // The steps are: merge on, offset on, merge off (which should clear offsetting), show the
        // value, then merge on again.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8602", "param:level=\"2\"", "param:opType=\"new\"", "field:disentry=entry",
                "field:isparticipmerge=boolean", "field:isaccountoffset=boolean", "set:isparticipmerge=true", "set:isaccountoffset=true",
                "set:isparticipmerge=false", "show:isaccountoffset", "set:isparticipmerge=true");
        // Trace of the expected output. Turning merge off sets isaccountoffset to false and
        // disables it, and show reads false. Turning merge on re-enables the field but does not
        // restore its value.
        assertTrue(out.endsWith("setValue: isaccountoffset = false\nsetEnable: [isaccountoffset] = false\nshow: isaccountoffset = false\n"
                + "setEnable: [isaccountoffset] = true\n"), out);
    }

    @Test
    void aUserGroupAddedToTheFieldsPermissionsIsStored() throws Exception {
        // j01/usergroup.json: the group picked in the list the page shows
        String data = J01Data.copyWithExtra("/j01/usergroup.json");
        // The permission row is added with addusergroup. Closing baseusergroup returns
        // bos_usergroup row 50, and bar_save stores the field with that row.
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"", "field:disentry=entry",
                "set:number=RENT", "set:name=Rent", "set:datatype=1", "item:addusergroup", "closed:baseusergroup=rows:bos_usergroup:50", "item:bar_save");
        // Closing the f7 list fills entry row 0 with type bos_usergroup, users 50 and range 10, in
        // that order.
        assertTrue(out.contains("showForm: bos_listf7\nsetValue: type[0] = bos_usergroup\nsetValue: users[0] = 50\nsetValue: range[0] = 10\n"), out);
        JSONObject perm = J01Data.store(data).getJSONArray("bcm_memberperm").getJSONObject(0);
        // Five fields are joined into one string so a single assertion shows them all. Auditors
        // comes from usergroup.json and Rent from the name set on the page.
        assertEquals("bos_usergroup 50 Auditors Rent 10", perm.getString("usertype") + " " + perm.getLongValue("users") + " "
                + perm.getString("username") + " " + perm.getString("membername") + " " + perm.getString("range"));
    }
}

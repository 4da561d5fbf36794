/*
 * Covers audit-trail member creation, member moves on the dimension page, shares taken back on the
 * sharing page, and user-defined dimension checks. The open helper saves a new member with the
 * parameters the dimension page would hand the edit form. The saved helper reads the parent,
 * level, model and dimension of that member back by number in model 7101.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;
import kd.fi.bcm.formplugin.dimensionnew.AudittrialMemberEdit;
import kd.fi.bcm.formplugin.selfdefine.CreateDynDimensionPlugin;

/**
 * J2 member actions: a new audit-trail member, its edit form opened with the parameters the dimension page
 * (DimensionDisplayList baritemaddsub / baritemaddlevel) hands it, saved in its place in the tree; members
 * moved on the dimension page; shares chosen on the sharing page taken back before saving; user-defined dimension rules.
 */
class J02MemberActionsTest {

    /**
     * Finds the member by model 7101 and number, so a member of the same number in another model
     * is not matched.
     */
    private static DynamicObject saved(String number) {
        return QueryServiceHelper.queryOne("bcm_audittrialmembertree", "parent,level,model,dimension",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", number)});
    }

    /**
     * Number and name are both set to number before op:save. selected is turned into its id
     * through J01Data.
     */
    private static String open(String data, String action, String selected, String level, String number) throws Exception {
        return Launcher.run(data, "form", "bcm_audittrialmembertree", AudittrialMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "AuditTrail") + "\"",
                "param:entityId=\"bcm_audittrialmembertree\"", "param:actionName=\"" + action + "\"", "param:opType=\"new\"",
                "param:id=\"" + J01Data.id("bcm_audittrialmembertree", selected) + "\"", "param:level=\"" + level + "\"",
                "set:number=" + number, "set:name=" + number, "op:save");
    }

    @Test
    void childOfTheSelectedMemberIsSavedOneLevelDown() throws Exception {
        String data = J01Data.copy("model");
        // ATTotal is selected for a child. The level passed is 3, and the saved member must be
        // under ATTotal.
        String out = open(data, "baritemaddsub", "ATTotal", "3", "ATManual");
        assertTrue(out.contains("operation: save bcm_audittrialmembertree"), out);
        DynamicObject member = saved("ATManual");
        assertEquals(J01Data.id("bcm_audittrialmembertree", "ATTotal"), member.getLong("parent"));
        // The saved level equals the level parameter the form was opened with.
        assertEquals(3, member.getInt("level"));
        assertEquals(J01Data.id("bcm_dimension", "AuditTrail"), member.getLong("dimension"));
    }

    @Test
    void siblingOfTheSelectedMemberTakesItsParent() throws Exception {
        String data = J01Data.copy("model");
        // EntityInput is selected for a sibling, so the new member takes EntityInput's parent,
        // ATTotal, rather than EntityInput itself.
        String out = open(data, "baritemaddlevel", "EntityInput", "3", "ATAdjust");
        assertTrue(out.contains("operation: save bcm_audittrialmembertree"), out);
        DynamicObject member = saved("ATAdjust");
        assertEquals(J01Data.id("bcm_audittrialmembertree", "ATTotal"), member.getLong("parent"));
        assertEquals(3, member.getInt("level"));
    }

    @Test
    void memberMovedDownTradesPlacesWithTheNext() throws Exception {
        String data = J01Data.copyWithExtra("/j01/members.json");
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "select:treeentryentity=4", "item:baritemdowm", "show:treeentryentity");
        // Only the last grid dump after the move is searched, so an earlier listing cannot satisfy
        // the order check.
        String grid = out.substring(out.lastIndexOf("show: treeentryentity"));
        assertTrue(grid.indexOf("number=HKD") < grid.indexOf("number=CNY"), out);
        // dseq is read back from the store, so the swap is saved and not only shown in the grid:
        // 9712 ends at 5 and 9722 at 4.
        assertEquals(5, QueryServiceHelper.queryOne("bcm_currencymembertree", "dseq", new QFilter("id", "=", 9712L).toArray()).getInt("dseq"));
        assertEquals(4, QueryServiceHelper.queryOne("bcm_currencymembertree", "dseq", new QFilter("id", "=", 9722L).toArray()).getInt("dseq"));
    }

    @Test
    void sharesTakenBackBeforeSavingAreNotSaved() throws Exception {
        String data = J01Data.copyWithExtra();
        long pl = J01Data.id("bcm_accountmembertree", "PL");
        // Order matters. A share of the row-3 member is moved under PL with btngo. btnremove on PL
        // is then refused, btnallremove takes the share back, and bar_add finds nothing to save.
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "select:treeentryentity=3", "nodeclick:treeright=" + pl, "click:btngo", "click:btnremove", "click:btnallremove", "click:bar_add");
        // the share chosen (under PL) is not taken back from the saved PL node itself, only all at once
        assertTrue(out.contains("showTipNotification: 不可删除非本次操作新增节点。\n"), out);
        // endsWith requires that the no-unsaved-data tip is the last output of bar_add.
        assertTrue(out.endsWith("showTipNotification: 当前没有未保存数据。\n"), out);
        // No storagetype 3 row is left in model 7101, so nothing taken back was saved.
        assertEquals(0, QueryServiceHelper.query("bcm_accountmembertree", "id",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("storagetype", "=", "3")}).size());
    }

    @Test
    void userDimensionRules() throws Exception {
        // All three runs use this data, so the later runs see the Customer dimension saved by the
        // second.
        String data = J01Data.copy("model");
        // expense-budget app: the preset project dimension's number is taken
        String eb = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(), "app:eb",
                "param:KEY_MODEL_ID=\"7101\"", "set:number=project", "set:name=项目", "set:shortnumber=PJ", "click:bar_confirm");
        // Under app eb the number project is refused on confirm, before any save.
        assertTrue(eb.contains("showTipNotification: 该维度是系统预置维度，请修该维度编码"), eb);
        // Customer is confirmed and saved so the hide check below can open it by pk.
        Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "set:number=Customer", "set:name=客户", "set:shortnumber=CC", "click:bar_confirm", "op:save");
        long id = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "Customer")}).getLong("id");
        // hidden without a default member: refused before the save
        String hide = Launcher.run(data, "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + id, "field:ishide=boolean", "field:hidedefaults=bcm_userdefinedmembertree",
                "set:ishide=true", "click:bar_confirm");
        // Setting ishide without hidedefaults is refused at confirm. The tip is the last output,
        // so no save follows.
        assertTrue(hide.endsWith("showTipNotification: 当设置维度为隐藏时，需要设置隐藏维度的默认值成员！\n"), hide);
    }
}

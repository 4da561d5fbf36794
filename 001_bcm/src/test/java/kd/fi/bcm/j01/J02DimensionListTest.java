/*
 * Runs the dimension list pages (DimensionDisplayList and ICEntityDisplayList) and the default
 * value page through scripted Launcher steps. Each test then checks the printed form calls and,
 * where data changes, the store read back through QueryServiceHelper or J01Data.store. Most tests
 * go through run. It opens the list for model 7101 in app bcm and clicks one dimension in the left
 * tree before the caller's steps, so every row index afterwards counts that dimension's member
 * grid in the order given in the comments. Each case adds the extra fixture rows it needs through
 * copyWithExtra.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;

/**
 * J2 dimension page: a member cut and pasted under another, an intercompany member deleted, enums, defined properties and the org view offered by dimension (member trees and field kinds are kept per JVM).
 * <p>
 * J2 dimension page actions: the difference process member made, currencies imported from the platform, the toolbar's own pages opened, a ticked account exported, the table display chosen, a parent's dynamic calculation synced, a new dimension chosen and confirmed, a member in use kept and its template reported, org view groups, the org view root listing and taking groups and views, a shared member deleted, a member moved up; the default value page's changes saved on closing when asked.
 */
class J02DimensionListTest {
    @Test
    void j02AMemberCutAndPastedOnTheDimensionPageMovesUnderItsNewParent() throws Exception {
        String data = J01Data.copyWithExtra("/j01/accounts.json");
        // rows: Account, BS, PL, CF, Rate, OT, DEP
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "select:treeentryentity=6",
                "item:baritemcut", "select:treeentryentity=5", "item:baritempaste", "confirm:paste_comfirm=Yes");
        assertTrue(out.contains("showConfirm: 是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？ [paste_comfirm]"), out);
        // Member 9742 is read by id. Its new values follow from its parent 9741: the level is the
        // parent's level plus one (3), and the long number is the parent's long number plus
        // "!DEP".
        DynamicObject moved = QueryServiceHelper.queryOne("bcm_accountmembertree", "parent,level,longnumber", new QFilter("id", "=", 9742L).toArray());
        assertEquals(9741L, moved.getLong("parent"));
        assertEquals(3, moved.getInt("level"));
        assertEquals("Account!OT!DEP", moved.getString("longnumber"));
    }

    @Test
    void j02EnumsAndPropertiesAreOfferedForTheAccountDimensionNotEnumsForCurrenciesAndTheOrgViewForEntities() throws Exception {
        String data = J01Data.copyWithExtra("/j01/accounts.json");
        // Shared prefix for three separate runs. Each run opens the page anew from the same data,
        // so the checks do not depend on one another.
        String[] page = {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model"};
        String out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "item:newenumtype",
                "item:definedproperty"));
        // The same parameter map is printed for both the enum form and the property form, so one
        // string serves both expected lines.
        String params = "{dimensionID=" + J01Data.id("bcm_dimension", "Account") + ", KEY_MODEL_ID=7101, dimensionName=科目}\n";
        assertTrue(out.endsWith("showForm: bcm_enumedit " + params + "showForm: bcm_definedpropertyedit " + params), out);
        // Currency is not among the dimensions allowed to have enums. The page answers with a tip
        // instead of opening a form.
        out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"), "item:newenumtype"));
        assertTrue(out.endsWith("showTipNotification: 只有科目、情景、变动类型、拓展维和自定义维度可以使用枚举。\n"), out);
        // The org view form gets dimensionId (lowercase d) and the Entity member model, not the
        // dimensionName that the enum and property forms receive.
        out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity"), "item:barorgview"));
        assertTrue(out.endsWith("showForm: bcm_dimensionorgview {dimensionId=" + J01Data.id("bcm_dimension", "Entity")
                + ", KEY_MODEL_ID=7101, membermodel=bcm_entitymembertree}\n"), out);
    }

    @Test
    void j02AnIntercompanyMemberTickedInTheListIsDeletedWithItsBaseMember() throws Exception {
        // the page shows another dimension first, as it opens on one
        String out = Launcher.run(J01Data.copyWithExtra("/j01/ic.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9751",
                "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showForm: bcm_dimensiondeltip {"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        // Both the intercompany tree row and the intercompany member with number ICX must be gone.
        // Deleting only one of them fails here.
        assertTrue(QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter("number", "=", "ICX").toArray()).isEmpty());
        assertTrue(QueryServiceHelper.query("bcm_intercompanymember", "id", new QFilter("number", "=", "ICX").toArray()).isEmpty());
    }

    /**
     * Joins the data, a fixed page prefix ending in the nodeclick on the named dimension, and the
     * caller's steps into one argument array. The dimension id is resolved by its number through
     * J01Data.id.
     */
    private static String run(String data, String dimension, String... steps) throws Exception {
        String[] page = {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
            "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", dimension)};
        return Launcher.run(J01Data.concat(data, page, steps));
    }

    @Test
    void j02AModelWithoutDifferenceMemberGetsItAsEliminationsLessSubReports() throws Exception {
        // j01/nodif.json: the model's DIF belongs to another model; ERpt and SRPT stand under Process
        String data = J01Data.copyWithExtra("/j01/nodif.json");
        // The difference process member is generated with the Process dimension open, through the
        // adddifprocess item.
        String out = run(data, "Process", "item:adddifprocess");
        assertTrue(out.contains("showSuccessNotification: 合并差额成员生成成功。"), out);
        Map<String, JSONObject> byLongNumber = new HashMap<>();
        // Only members of model 7101 are kept, because the fixture also holds process members of
        // another model, including that model's DIF.
        for (Object o : J01Data.store(data).getJSONArray("bcm_processmembertree")) {
            JSONObject m = (JSONObject) o;
            if (m.getJSONObject("model").getLongValue("id") == 7101L) {
                byLongNumber.put(m.getString("longnumber"), m);
            }
        }
        // after TCF (dseq 3), the siblings behind it moved down one
        assertEquals(4, byLongNumber.get("Process!DIF").getIntValue("dseq"));
        assertEquals(6, byLongNumber.get("Process!BPNone").getIntValue("dseq"));
        JSONObject plus = byLongNumber.get("Process!DIF!ERpt");
        JSONObject minus = byLongNumber.get("Process!DIF!SRPT");
        assertEquals("3", plus.getString("storagetype"));
        // shared ERpt first, added (1); shared SRPT second, subtracted (2)
        assertEquals("1 1", plus.getIntValue("dseq") + " " + plus.getString("aggoprt"));
        assertEquals("2 2", minus.getIntValue("dseq") + " " + minus.getString("aggoprt"));
    }

    @Test
    void j02CurrenciesPickedFromThePlatformBecomeCurrencyAndTranslationMembers() throws Exception {
        // j01/currency.json: the platform currency EUR
        String data = J01Data.copyWithExtra("/j01/currency.json");
        // Running the import from Period must first be refused with a tip. The steps then switch
        // to Currency, import again, and have the platform currency list return bd_currency row
        // 9831 (EUR).
        String out = run(data, "Period", "item:baritemsysimp", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "item:baritemsysimp", "closed:bdcurrency=rows:bd_currency:9831");
        assertTrue(out.contains("showTipNotification: 只有组织、科目、情景、币种、外部组织以及自定义维度可以通过系统导入创建成员。"), out);
        assertTrue(out.contains("showForm: bos_listf7"), out);
        JSONObject store = J01Data.store(data);
        // One import must leave three traces: EUR as a currency member, EUR as a child of TCF in
        // the process tree, and an entry in the dimension modify log.
        assertTrue(store.getJSONArray("bcm_currencymembertree").toString().contains("\"longnumber\":\"Currency!EUR\""), out);
        assertTrue(store.getJSONArray("bcm_processmembertree").toString().contains("\"longnumber\":\"Process!TCF!EUR\""), out);
        assertTrue(store.getJSONArray("bcm_dimensionmodifylog").toString().contains("EUR"), out);
    }

    @Test
    void j02TheToolbarOpensItsPagesWithWhatTheyRead() throws Exception {
        long account = J01Data.id("bcm_dimension", "Account");
        // Seven toolbar items are clicked in order. The expected output of the first five is
        // checked as one contiguous block, so the forms must open in exactly this order.
        String out = run(J01Data.copyWithExtra(), "Account", "item:dimensionmodifylog", "item:datapermission", "item:baraccview",
                "item:lastImportView", "item:barsycn", "item:barimportcc", "item:baritemsysimp");
        String ids = "dimensionId=" + account + ", KEY_MODEL_ID=7101";
        // The modify log opens as a plain list filtered on model 7101. The permission view and the
        // account view get the dimension id and model id.
        assertTrue(out.contains("showForm: bos_list [model = 7101]\nshowForm: bcm_memberperm_view {" + ids + "}\nshowForm: bcm_dimensionaccountview {"
                + ids + ", membermodel=bcm_dimensionaccountview}\nshowForm: bcm_lastdimcomplist {dimensionId=" + account
                + ", modelId=7101, entityName=bcm_accountmembertree}\nshowForm: bcm_sycndimensionmember\n"), out);
        // contains is used here because the plugin list printed for the batch import start
        // continues past the class name.
        assertTrue(out.contains("showForm: bcm_batch_bos_importstart {BillFormId=bcm_accountmemberimp, reporttype=1, dimensionId=" + account
                + ", ListName=科目, modelid=7101, plugins=[{Type=0, _Type_=Plugin, ClassName=kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport,"), out);
        // The last item, system import, must open the account import page as the final line of the
        // log.
        assertTrue(out.endsWith("showForm: bcm_import_account {" + ids + ", membermodel=bcm_accountmembertree, dimensionName=科目}\n"), out);
    }

    @Test
    void j02TheTableDisplayChosenLocksTheTreeActions() throws Exception {
        // The display config opens showing the current pageItem, show_tree. Its callback returns
        // show_table, which is cached under pageItem before the tree-only actions are turned off.
        String out = run(J01Data.copyWithExtra(), "Account", "item:showconfig", "closed:show_config_callback=\"show_table\"");
        assertTrue(out.contains("showForm: bcm_dim_showconfig {pageItem=show_tree}\npageCache.put: pageItem = show_table\n"), out);
        // Seven tree-editing items are disabled and sync-by-member is hidden, all as the last two
        // lines of the log.
        assertTrue(out.endsWith("setEnable: [baritemaddsub, baritemaddlevel, baritemaddshare, baritemaddscheme, baritemmove, baritemap, baritemdel] = false\n"
                + "setVisible: [barsycnbymember] = false\n"), out);
    }

    @Test
    void j02AParentsDynamicCalculationIsSyncedWhenConfirmed() throws Exception {
        // row 1: BS, a parent account
        String out = run(J01Data.copyWithExtra(), "Account", "select:treeentryentity=1", "item:barsycnbymember", "confirm:barsycnbymember=Yes");
        assertTrue(out.endsWith("showConfirm: 是否同步 BS|资产负债表 的动态计算? [barsycnbymember]\nshowSuccessNotification: 资产负债表同步成功。\n"), out);
    }

    @Test
    void j02ANewDimensionIsChosenConfirmedAndOpenedASecondExtendedOneRefused() throws Exception {
        // the model holds an extended dimension already (j01/extra.json); "1": a user-defined dimension
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "click:btnadd", "closed:addNewDim=\"2\"",
                "closed:addNewDim=\"1\"", "confirm:addnewdim_confirm_two=Yes");
        assertTrue(out.endsWith("showForm: bcm_newdim {model=7101}\nshowMessage: 一个体系里面只能创建一个拓展维\nshowConfirm: 在确认新增维度之前，"
                + "请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。 [addnewdim_confirm_two]\n"
                + "showForm: bcm_dimension {KEY_MODEL_ID=7101}\n"), out);
    }

    @Test
    void j02TheTickedAccountIsExportedThroughTheAccountImportTemplate() throws Exception {
        // j01/accexport.json: the account import template, the metadata service's layout, BS's empty mapping and change entries
        String out = J01Data.exported(run(J01Data.copyWithExtra("/j01/accexport.json"), "Account", "select:treeentryentity=1", "item:barexportcc"), 1);
        // the header block (rows 0-3), then the ticked account (the stand-in's writer puts a multi-language name as its JSON: numbers only)
        assertTrue(out.endsWith(" 3:number 4:BS "), out);
    }

    @Test
    void j02AMemberAReportTemplateUsesIsKeptAndTheTemplateReported() throws Exception {
        // j01/quote.json: template T01 takes CNY (9712) as a viewpoint member; rows: Currency, DC, CNY, EC, CNone
        String data = J01Data.copyWithExtra("/j01/quote.json");
        // Row 2 (CNY) is in use, so the delete opens the operation form and then the report of
        // where the member is used. Closing that report with "ok" does not delete the member.
        String out = run(data, "Currency", "select:treeentryentity=2", "item:baritemdel", "closed:dimension_quote_report=\"ok\"");
        // T01 uses the member only as a viewpoint, so only the view list has an entry, showing the
        // member's name. The row and page lists are empty.
        assertTrue(out.endsWith("showForm: bcm_dimensionoperation\nshowForm: bcm_dimensionreport {reportTemplate={view=[{\"number\":\"T01\","
                + "\"name\":\"Balance sheet\",\"dimension\":\"人民币\"}], row=[], page=[]}}\n"), out);
        // CNY must still be in the store after the delete attempt.
        assertTrue(J01Data.store(data).getJSONArray("bcm_currencymembertree").toString().contains("\"number\":\"CNY\""), out);
    }

    @Test
    void j02NoGroupIsAddedUnderAnOrgViewWhichOpensForEditing() throws Exception {
        // the tree display chosen builds the org view tree (the host builds it on the opening's model change)
        String out = run(J01Data.copyWithExtra(), "Entity", "item:showconfig", "closed:show_config_callback=\"show_tree\"",
                "nodeclick:cslschemetree=" + J01Data.id("bcm_cslscheme", "DefaultScheme"), "click:btnaddgroup", "click:btneditgroup");
        assertTrue(out.endsWith("showTipNotification: 组织视图下不可新增分类。\nshowForm: bcm_cslscheme\n"), out);
    }

    @Test
    void j02TheOrgViewRootListsTheTopOrgsOfEveryEnabledViewAndTakesGroupsAndViews() throws Exception {
        String root = String.valueOf(J01Data.id("bcm_cslscheme", "root"));
        // The add-view item is pressed twice: first while DefaultScheme has the focus, then after
        // the root node is clicked. The add-group callback is closed with "ok", and the grid is
        // shown last.
        String out = run(J01Data.copyWithExtra(), "Entity", "item:showconfig", "closed:show_config_callback=\"show_tree\"", "item:baritemaddscheme",
                "nodeclick:cslschemetree=" + root, "item:baritemaddscheme", "click:btnaddgroup", "closed:btnaddgroup=\"ok\"", "show:treeentryentity");
        // a new view: at the top when a view (DefaultScheme) has the focus, under the group that has it
        assertTrue(out.contains("showForm: bcm_cslscheme {parent=null, isScheme=true, model=7101}\n"), out);
        assertTrue(out.contains("showForm: bcm_cslscheme {parent=" + root + ", isScheme=true, model=7101}\n"), out);
        // DefaultScheme (opened first) has no org at levels 2-3; the root shows levels 1-2 of DefaultScheme and DefaultRateScheme
        assertTrue(out.contains("pageCache.put: csltreenodeclick = " + root + "\nsetEnable: [baritemdel, baritemcut, baritempaste, baritemup, baritemdowm] = true\n"), out);
        // A group added under the root opens the same form as a view does, but without isScheme.
        assertTrue(out.contains("showForm: bcm_cslscheme {parent=" + root + ", model=7101}\n"), out);
        // lastIndexOf keeps only the grid shown after the root click, not any earlier listing.
        String rows = out.substring(out.lastIndexOf("show: treeentryentity"));
        // (?s) lets .* run across line breaks. Entity must come before RateEntity, and RatePreset
        // must not appear at all.
        assertTrue(rows.matches("(?s).*number=Entity,.*number=RateEntity,.*") && !rows.contains("RatePreset"), rows);
    }

    @Test
    void j02ASharedMemberDeletedGoesAloneItsBaseMemberStays() throws Exception {
        // j01/share.json: the shared Rpt under TARPT (row 3) not preset
        String data = J01Data.copyWithExtra("/j01/share.json");
        // A shared member uses its own callback key, delete_close_share, which is separate from
        // the delete_close key for plain members. Answering Yes deletes only the shared copy.
        String out = run(data, "Process", "row:treeentryentity=3", "select:treeentryentity=3", "item:baritemdel",
                "closed:delete_close_share=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("title=将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？}"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        String store = J01Data.store(data).getJSONArray("bcm_processmembertree").toString();
        // The base Rpt under IRpt must remain, while the shared Rpt under CSTE!TARPT is gone.
        assertTrue(store.contains("\"Process!IRpt!Rpt\"") && !store.contains("\"Process!CSTE!TARPT!Rpt\""), out);
    }

    @Test
    void j02DefaultsChangedAreSavedWhenTheCloseAsksAndIsAnsweredYes() throws Exception {
        // the default value page as J02DimensionPagesTest opens it, closed instead of saved
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "rows:entryentity=1", "set:usedinmenu=bcm_adjustoffset_entry", "select:entryentity=0", "set:entryentity.dimension[0]=Account",
                "closed:cellF7=record:bcm_accountmembertree:" + J01Data.id("bcm_accountmembertree", "R1003"), "item:bar_close", "confirm:CallBack_bar_close=Yes");
        assertTrue(out.contains("showConfirm: 数据发生了变化，是否进行保存？ [CallBack_bar_close]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功!\n"), out);
        // With a null filter, queryOne reads the single default row that the save wrote.
        assertEquals("R1003", QueryServiceHelper.queryOne("bcm_defaultvalue", "defaultnumber", null).getString("defaultnumber"));
    }

    @Test
    void j02AMemberMovedUpTradesPlacesWithThePreviousButNeverAboveAPresetOne() throws Exception {
        // j01/members.json: HKD after CNY, which follows the preset CNone
        String data = J01Data.copyWithExtra("/j01/members.json");
        // The first move asks to lift row 4 above the preset member before it and is refused. The
        // second swaps row 5 with the row before it, leaving HKD at dseq 4 and CNY at 5.
        String out = run(data, "Currency", "select:treeentryentity=4", "item:baritemup", "select:treeentryentity=5", "item:baritemup");
        assertTrue(out.contains("showTipNotification: 不允许改变预置成员顺序"), out);
        assertEquals(4, QueryServiceHelper.queryOne("bcm_currencymembertree", "dseq", new QFilter("number", "=", "HKD").toArray()).getInt("dseq"));
        assertEquals(5, QueryServiceHelper.queryOne("bcm_currencymembertree", "dseq", new QFilter("number", "=", "CNY").toArray()).getInt("dseq"));
    }
}

/*
 * Runs the forms the dimension list opens, each on its own through Launcher, with parameters a
 * parent page would pass. These are defined property edit, org view, intercompany list, single
 * member picker, extended field edit, enum import, default values, member add and delete, and the
 * tip page. Each test checks the printed form calls and, where the form saves, the rows read back
 * through QueryServiceHelper.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;
import kd.fi.bcm.formplugin.dimension.DimensionTipPlugin;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2: the pages the dimension page opens: defined property, org view, intercompany list, member picker, tip. */
class J02DimensionPagesTest {
    /**
     * Returns the whole argument array, data included, so callers hand it straight to
     * Launcher.run. Only the property number varies between tests; the name is always declared as
     * a locale field and given the same text.
     */
    private static String[] propertyEdit(String data, String number) throws Exception {
        return new String[] {data, "form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:dimensionName=\"科目\"",
            "field:name=locale", "set:number=" + number, "set:name=区域", "click:bar_add"};
    }

    @Test
    void aDefinedPropertyIsStoredWithItsRootValue() throws Exception {
        String out = Launcher.run(propertyEdit(J01Data.copy("model"), "Region"));
        // addSuccess is returned to the parent before the success notification, so the order of
        // these two lines is fixed.
        assertTrue(out.endsWith("returnDataToParent: addSuccess\nshowSuccessNotification: 保存成功\n"), out);
        DynamicObject property = QueryServiceHelper.queryOne("bcm_definedproperty", "id,propertyn,number", null);
        // The first property stored takes column dpropertyid1. Its root value has parentid "0" and
        // points back to the property through propertyid.
        assertEquals("dpropertyid1", property.getString("propertyn"));
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,parentid,propertyid", null);
        assertEquals("Region", value.getString("number"));
        assertEquals("0", value.getString("parentid"));
        assertEquals(property.getLong("id"), value.getLong("propertyid"));
    }

    @Test
    void theReservedPropertyCodeIsRefusedInAnyCase() throws Exception {
        String out = Launcher.run(propertyEdit(J01Data.copy("model"), "pr_none"));
        // The reserved code is refused with a tip as the last line, before anything is saved.
        assertTrue(out.endsWith("showTipNotification: 该编码已被系统占用。\n"), out);
    }

    @Test
    void orgViewShowsTheOrgsOfTheChosenViewAndPeriod() throws Exception {
        // Scenario, year and period are set before the view, and the grid is shown last, so the
        // listing reflects all four choices.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_dimensionorgview", DimensionOrgView.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:cslscheme=bcm_cslscheme",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
                "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:cslscheme=" + J01Data.id("bcm_cslscheme", "DefaultScheme"), "show:treeentryentity");
        assertTrue(out.contains("show: treeentryentity = [{number=Entity, name=组织,"), out);
        long root = J01Data.id("bcm_entitymembertree", "Entity");
        // The root row carries the Entity member's id both as memberid and as id, and its change
        // type is BD001.
        assertTrue(out.contains("bizchangetype=BD001, memberid=" + root + ", longnumber=Entity, id=" + root), out);
    }

    @Test
    void intercompanyDimensionShowsItsLeftTreeFromTheRoot() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"));
        // Clicking the intercompany dimension caches bcm_icmembertree as the member form, turns on
        // includesubordinates and focuses the left tree on the InternalCompany root.
        assertTrue(out.contains("pageCache.put: memberformCache = bcm_icmembertree\nsetValue: includesubordinates = true\n"), out);
        assertTrue(out.contains("pageCache.put: LeftTreeFocusNodeId = " + J01Data.id("bcm_icmembertree", "InternalCompany")), out);
        assertTrue(out.contains("setVisible: [splitcontainerap1] = true"), out);
    }

    @Test
    void memberPickerReturnsTheChosenRow() throws Exception {
        // Row 3 is made the current row, and OK returns that member's name, number and id to the
        // caller.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_singlememberf7", SingleMemberF7Plugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:memberentity=\"bcm_currencymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Currency") + "\"", "row:treeentryentity=3", "click:btnok");
        assertTrue(out.endsWith("returnDataToParent: {name=无币种, number=CNone, id=" + J01Data.id("bcm_currencymembertree", "CNone") + "}\n"), out);
    }

    @Test
    void aNewExtendedFieldIsStoredOnTheFirstFreeNumberColumn() throws Exception {
        // Dimension 8601 and parent 8101 come from the fixture. Datatype 1 puts the field on the
        // first free number column, numext1, and the new field is level 3 under G1.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"",
                "param:opType=\"new\"", "field:disentry=entry", "set:number=RENT", "set:name=Rent", "set:datatype=1", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功"), out);
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "longnumber,level,fieldmapped,member",
                new QFilter("number", "=", "RENT").toArray());
        assertEquals("Extends!G1!RENT", field.getString("longnumber"));
        assertEquals(3, field.getInt("level"));
        assertEquals("numext1", field.getString("fieldmapped"));
        // The field's member must be the bcm_membofextend row created with the same number, RENT.
        assertEquals(QueryServiceHelper.queryOne("bcm_membofextend", "id", new QFilter("number", "=", "RENT").toArray()).getLong("id"),
                field.getLong("member"));
    }

    @Test
    void anExtendedFieldTakesNoNumberTheModelHasForADimension() throws Exception {
        // Account is already a dimension number in the model, so the save is refused as a
        // duplicate. The parent name Leases is filled from parent 8101 earlier in the log.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"",
                "param:opType=\"new\"", "set:number=Account", "set:name=Rent", "set:datatype=1", "item:bar_save");
        assertTrue(out.contains("setValue: parentname = Leases"), out);
        assertTrue(out.endsWith("showTipNotification: 编码重复\n"), out);
    }

    @Test
    void enumValuesAreImportedOnceEachAndChecked() throws Exception {
        // Three rows for the same enum item: 12.5, 12.50 and abc. Row 0 is imported. Row 1 is
        // refused as already existing, so 12.5 and 12.50 count as one value. Row 2 fails the
        // format check.
        String row = "{\"model_shownumber\":\"M1\",\"dimension_number\":\"Account\",\"name\":\"Rating\",\"datatype\":\"1\",\"enumvalue\":\"%s\"}";
        // Import mode feeds the JSON rows to the importer for bcm_enumvalue. The parentparam steps
        // give the model and dimension as the parameters of the parent page.
        String out = Launcher.run(J01Data.copyWithExtra(), "import", DemensionEnumImport.class.getName(), "bcm_enumvalue",
                "[" + String.format(row, "12.5") + "," + String.format(row, "12.50") + "," + String.format(row, "abc") + "]",
                "parentparam:KEY_MODEL_ID=\"7101\"", "parentparam:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"");
        assertTrue(out.contains("row 1: imported [] [本条数据已存在，无法新增]"), out);
        assertTrue(out.contains("row 2: skipped [枚举值输入格式不正确]"), out);
        DynamicObject value = QueryServiceHelper.queryOne("bcm_enum_import", "id,enumvalue,enumitemid,dseq", null);
        assertTrue(out.contains("row 0: imported [" + value.getLong("id") + "]"), out);
        // The stored text is 12.50 even though the imported row 0 carried 12.5.
        assertEquals("12.50", value.getString("enumvalue"));
        assertEquals(8701L, value.getLong("enumitemid"));
        assertEquals(1, value.getInt("dseq"));
    }

    @Test
    void aMemberChosenForADimensionIsSavedAsItsDefault() throws Exception {
        String data = J01Data.copyWithExtra();
        // The same page prefix is used for two runs: the first picks and saves a default, the
        // second reopens the page to show that the saved default loads back.
        String[] page = {"form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(),
            "field:model=bcm_model", "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text",
            "field:entryentity.hiden=boolean", "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text",
            "field:entryentity.defaultnumber=text", "init:scope=\"1\""};
        String out = Launcher.run(J01Data.concat(data, page, "rows:entryentity=1", "set:usedinmenu=bcm_adjustoffset_entry",
                "select:entryentity=0", "set:entryentity.dimension[0]=Account",
                "closed:cellF7=record:bcm_accountmembertree:" + J01Data.id("bcm_accountmembertree", "R1003"), "item:bar_save"));
        // model is set to 7101 although this page prefix passes no model parameter.
        assertTrue(out.contains("setValue: model = 7101"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功!"), out);
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_defaultvalue", "model,usedinmenu,scope,dimension,defaultnumber,defaultvalueid", null);
        assertEquals(7101L, saved.getLong("model"));
        assertEquals("bcm_adjustoffset_entry", saved.getString("usedinmenu"));
        assertEquals("1", saved.getString("scope"));
        assertEquals("Account", saved.getString("dimension"));
        assertEquals("R1003", saved.getString("defaultnumber"));
        assertEquals(String.valueOf(J01Data.id("bcm_accountmembertree", "R1003")), saved.getString("defaultvalueid"));
        // The second run adds no rows and selects nothing, so the entry listed comes only from the
        // stored default, including the member name as defaultvalue.
        out = Launcher.run(J01Data.concat(data, page, "set:usedinmenu=bcm_adjustoffset_entry", "show:entryentity"));
        assertTrue(out.contains("show: entryentity = [{dimension=Account, hiden=false, defaultvalue=资产总计, defaultvalueid="
                + J01Data.id("bcm_accountmembertree", "R1003") + ", defaultnumber=R1003}]"), out);
    }

    @Test
    void anAddedMemberIsDeletedAfterTheConfirmationAPresetOneIsNot() throws Exception {
        String[] page = {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency")};
        // rows: Currency, DC, CNY (the added one), EC, CNone
        String out = Launcher.run(J01Data.concat(J01Data.copyWithExtra(), page, "select:treeentryentity=1", "item:baritemdel"));
        // Row 1 (DC) is preset, so the delete stops at a tip as the last line.
        assertTrue(out.endsWith("showTipNotification: 系统预置成员不允许删除。\n"), out);
        out = Launcher.run(J01Data.concat(J01Data.copyWithExtra(), page, "select:treeentryentity=2", "item:baritemdel",
                "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes"));
        assertTrue(out.contains("showForm: bcm_dimensiondeltip {"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        assertEquals(0, QueryServiceHelper.query("bcm_currencymembertree", "id", new QFilter("number", "=", "CNY").toArray()).size());
        // Deleting CNY leaves four of the five listed currency members in model 7101.
        assertEquals(4, QueryServiceHelper.query("bcm_currencymembertree", "id", new QFilter("model", "=", 7101L).toArray()).size());
    }

    @Test
    void addingBelowAMemberOpensItsEditFormOneLevelDown() throws Exception {
        // Row 1 is ATTotal: adding below it opens the edit form at level 3, one below ATTotal,
        // with ATTotal's id. Row 2 is a preset detail member, so adding below it is refused.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "AuditTrail"),
                "select:treeentryentity=1", "item:baritemaddsub", "select:treeentryentity=2", "item:baritemaddsub");
        assertTrue(out.contains("showForm: bcm_audittrialmembertree {dimensionId=" + J01Data.id("bcm_dimension", "AuditTrail")
                + ", level=3, opType=new, entityId=bcm_audittrialmembertree, id=" + J01Data.id("bcm_audittrialmembertree", "ATTotal")), out);
        assertTrue(out.endsWith("showTipNotification: 该审计线索成员为预置明细成员,不可新增下级。\n"), out);
    }

    @Test
    void tipDetailTellsTheOpener() throws Exception {
        // No data argument is passed, and the steps only click detail, which returns REPORT_DETAIL
        // to the opener.
        String out = Launcher.run("form", "bcm_dimensiontip", DimensionTipPlugin.class.getName(), "click:detail");
        assertTrue(out.endsWith("returnDataToParent: REPORT_DETAIL\n"), out);
    }
}

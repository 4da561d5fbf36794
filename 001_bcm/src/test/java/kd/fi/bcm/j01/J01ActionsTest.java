/*
 * Runs single actions of several forms, an import and an open API through the launcher, each on
 * its own copy of the j01 data. It checks the output text and what ended up stored. Arguments go
 * in the order data argument, runner kind, page, plugin, then steps. permClass, property and rate
 * build the repeated parts so each test varies only the values under test. Stored results are
 * checked with QueryServiceHelper or by reading the data file back through J01Data.store.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;
import kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin;
import kd.fi.bcm.formplugin.permissionclass.PermissionClassEdit;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J1–J6 actions: disclosure-app permission classes, property, default-value, extended-field and enum-import checks, rate import override, periods shut by CM012, extended model fields, open API answers. */
class J01ActionsTest {
    /**
     * Builds the arguments for saving one permission class of the given app under model 7101 by
     * clicking confirm, with the data argument first.
     */
    private static String[] permClass(String data, String app, String number) {
        return new String[] {data, "form", "bcm_permissionclass", PermissionClassEdit.class.getName(), "app:" + app, "param:model=7101",
            "param:fidmmodel=7101", "set:number=" + number, "click:confirm"};
    }

    @Test
    void j05DisclosureClassesAreCheckedAndStoredUnderTheDisclosureModel() throws Exception {
        // perm.json adds permission-class records on top of the extras, giving the duplicate cases
        // below something to collide with.
        String data = J01Data.copyWithExtra("/j01/perm.json");
        // Disc is refused in both apps with different messages. Under fidm it repeats a class of
        // that app; under bcm it repeats one in the disclosure system.
        assertEquals("showErrorNotification: 权限类编码重复。", Launcher.run(permClass(data, "fidm", "Disc")).trim());
        assertEquals("showErrorNotification: 权限类编码不能与披露管理相同体系中其他权限类编码重复。", Launcher.run(permClass(data, "bcm", "Disc")).trim());
        // A number that is not taken yet is saved, and the form returns success to its parent.
        String out = Launcher.run(permClass(data, "fidm", "Notes"));
        assertTrue(out.endsWith("returnDataToParent: success\n"), out);
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_permissionclass", "fidmmodel,app", new QFilter("number", "=", "Notes").toArray());
        assertEquals(7101L, saved.getLong("fidmmodel"));
        assertEquals("fidm", saved.getString("app"));
    }

    /**
     * The dimension id is looked up by number in the base model, and name is declared a locale
     * field before it is set.
     */
    private static String[] property(String data, String number, String name) throws Exception {
        return new String[] {data, "form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "field:name=locale", "set:number=" + number,
            "set:name=" + name, "click:bar_add"};
    }

    @Test
    void j02ADefinedPropertyTakesNoNameOrNumberOfTheDimensionTwice() throws Exception {
        // The plain model is enough, because the first call creates the only property that the
        // later calls collide with.
        String data = J01Data.copy("model");
        Launcher.run(property(data, "Region", "区域"));
        assertTrue(Launcher.run(property(data, "Zone", "区域")).endsWith("showTipNotification: 在维度内存在重复的名称。\n"));
        assertTrue(Launcher.run(property(data, "Region", "地区")).endsWith("showTipNotification: 在维度内存在重复的编码。\n"));
        // Both refused saves leave the store with only the Region property.
        assertEquals(1, QueryServiceHelper.query("bcm_definedproperty", "id", null).size());
    }

    @Test
    void j02ADimensionChosenTwiceForDefaultsIsDroppedAndItsMemberPickerOpens() throws Exception {
        // Setting Account on row 1 already raises the duplicate tip and drops that row, so show
        // prints a single entry. Clicking defaultvalue on row 0 then opens the member list.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(),
                "field:model=bcm_model", "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text",
                "field:entryentity.hiden=boolean", "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text",
                "field:entryentity.defaultnumber=text", "init:scope=\"1\"", "rows:entryentity=2", "set:usedinmenu=bcm_adjustoffset_entry",
                "select:entryentity=0", "set:entryentity.dimension[0]=Account", "select:entryentity=1", "set:entryentity.dimension[1]=Account",
                "show:entryentity", "select:entryentity=0", "click:defaultvalue");
        assertTrue(out.contains("showTipNotification: 所选的维度有重复，请重新选择。"), out);
        assertTrue(out.contains("show: entryentity = [{dimension=Account, hiden=false, defaultvalue=null, defaultnumber=null, defaultvalueid=null}]\n"), out);
        assertTrue(out.endsWith("showForm: bos_listf7\n"), out);
    }

    @Test
    void j02EnumValuesOfAnUnknownItemOrAnotherTypeAreRefused() throws Exception {
        // One import row: the first %s is filled with the enum item name and the second with its
        // data type, twice below.
        String row = "{\"model_shownumber\":\"M1\",\"dimension_number\":\"Account\",\"name\":\"%s\",\"datatype\":\"%s\",\"enumvalue\":\"12\"}";
        String out = Launcher.run(J01Data.copyWithExtra(), "import", DemensionEnumImport.class.getName(), "bcm_enumvalue",
                "[" + String.format(row, "Grade", "1") + "," + String.format(row, "Rating", "2") + "]",
                "parentparam:KEY_MODEL_ID=\"7101\"", "parentparam:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"");
        // Rows are reported by index. Grade has no enum item, and Rating's imported data type does
        // not match the one the page has.
        assertTrue(out.contains("row 0: skipped [当前环境没有对应的枚举项，请新增后再导入。]"), out);
        assertTrue(out.contains("row 1: skipped [导入的数据类型和页面数据类型不一致]"), out);
    }

    @Test
    void j01AFieldRowDeletedFromTheExtendedModelLeavesTheModelOnSave() throws Exception {
        // rows: Entity, Account (dimensions), contract, amount (fields)
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save");
        // The row at index 3 (amount, by the comment above) is deleted before the save.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Extended model 8301 is left with one field row, whose extfield is 8201.
        assertEquals(8201L, QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield", new QFilter("extmodelid", "=", 8301L).toArray()).getLong("extfield"));
        assertEquals(1, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    /**
     * Builds one exchange-rate import row with a fixed model, scene, year, period and entity. Only
     * the source, target and period-end rate vary: rate("USD","CNY",7.1) puts "periodend":7.1 in
     * the JSON.
     */
    static String rate(String source, String target, double periodend) {
        return "{\"model\":{\"shownumber\":\"M1\"},\"scene\":{\"number\":\"MRpt\"},\"fy\":{\"number\":\"FY2026\"},"
                + "\"period\":{\"number\":\"M_M01\"},\"entity\":{\"number\":\"RatePreset\"},\"source\":{\"number\":\"" + source + "\"},"
                + "\"target\":{\"number\":\"" + target + "\"},\"periodend\":" + periodend + ",\"average\":7.05,\"precision\":4,\"mutual\":false}";
    }

    @Test
    void j03AStoredRateIsRefusedAsNewAndOverriddenOnRequest() throws Exception {
        String data = J01Data.copyWithExtra();
        String rate = ExchangeRateMaintainImportPlugin.class.getName();
        // The first import stores 7.1 for USD to CNY in the same data file that the later runs
        // use.
        Launcher.run(data, "import", rate, "bcm_exchagerate", "[" + rate("USD", "CNY", 7.1) + "]");
        String out = Launcher.run(data, "import", rate, "bcm_exchagerate", "[" + rate("USD", "CNY", 7.2) + "]");
        assertTrue(out.contains("本条数据已存在，无法新增。"), out);
        // importtype=override lets the same key be written again, replacing the stored rate.
        out = Launcher.run(data, "import", rate, "bcm_exchagerate", "[" + rate("USD", "CNY", 7.2) + "]", "importtype=override");
        assertTrue(!out.contains("exception"), out);
        // compareTo ignores scale, so a stored 7.2000 still matches 7.2 where equals would not.
        assertEquals(0, new BigDecimal("7.2").compareTo(QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", null).getBigDecimal("periodend")));
    }

    @Test
    void j04PeriodsStayShutOnceTheParameterTurnsPeriodManagementOff() throws Exception {
        String data = J01Data.copyWithExtra();
        // CM012 is set to 0 and saved through the config form before the period form opens on the
        // same data.
        Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM012"), "set:config=0", "op:save");
        // Each member field is set as its tree entity plus an id looked up by number, and the
        // first tree row is selected before opendataperiod.
        String out = Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
                "field:entity=bcm_entitymembertree", "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        assertTrue(out.endsWith("showTipNotification: 使用期间管理功能需开启系统参数，请联系体系管理员前往参数列表开启参数CM012。\n"), out);
        // Reading the written-back file shows that no period-management record was created.
        assertEquals(null, J01Data.store(data).get("bcm_periodmanageentity"));
    }

    @Test
    void j01OpenApiNamesAModelItDoesNotFind() throws Exception {
        // M9 is not in the model, so the answer names the number it did not find.
        String out = Launcher.run(J01Data.copy("model"), "webapi", ModelOlapDataQueryPlugin.class.getName(),
                "{\"modelShowNumber\":\"M9\",\"modelName\":\"M9\",\"filter\":{\"needAllDims\":true}}");
        assertTrue(out.contains("没有查询到编码为M9的体系。"), out);
    }

    @Test
    void j02AnExtendedFieldSavedAgainOnItsPageIsEditedAndTakesNoEnumTypeWithoutEnums() throws Exception {
        // datatype is set to 1 and then 6; the second choice is refused for lack of enums and
        // reset to 1. The field is then saved twice, with a name change in between.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"",
                "param:opType=\"new\"", "field:disentry=entry", "set:number=RENT", "set:name=Rent", "set:datatype=1", "set:datatype=6",
                "item:bar_save", "set:name=Rental", "item:bar_save");
        assertTrue(out.contains("showTipNotification: 当前维度不存在任何枚举，请先维护枚举。\npageCache.put: resetdatatype = true\nsetValue: datatype = 1\n"), out);
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "name,datatype", new QFilter("number", "=", "RENT").toArray());
        // The second save edits the record the first one made instead of adding another, so one
        // RENT row exists, with the last name and the reset type.
        assertEquals(1, QueryServiceHelper.query("bcm_structofextend", "id", new QFilter("number", "=", "RENT").toArray()).size());
        assertEquals("Rental", field.getString("name"));
        assertEquals("1", field.getString("datatype"));
    }

    @Test
    void j01OpenApiAskedForAllDimensionsWithNamesAnswersEveryColumnAsNumberAndName() throws Exception {
        // With isWithName "1", every cell is written as number;name, so the year column reads
        // FY2026;2026年.
        String out = Launcher.run(J01Data.copyWithExtra(), "webapi", ModelOlapDataQueryPlugin.class.getName(),
                "{\"modelShowNumber\":\"M1\",\"modelName\":\"M1\",\"isWithName\":\"1\",\"filter\":{\"needAllDims\":\"needAllDims\",\"Year\":[\"FY2026\"]}}");
        assertTrue(out.contains("\"data\":[[\"Entity;组织\",\"R1003;资产总计\",\"MRpt;月报\",\"FY2026;2026年\",\"M_M01;1月\",\"Rpt;报表\",\"CNY;人民币\","), out);
    }
}

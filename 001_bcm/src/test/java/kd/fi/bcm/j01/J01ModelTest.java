/*
 * Drives model-level form plug-ins (ModelEdit, ExtendsModelPlugin, ModelOlapOperationPlugin,
 * ModelUpgradeLogPlugin) by handing Launcher.run the J01 data and a list of scripted steps, then
 * checks the text log the run returns and the stored state. Steps are strings of the form
 * kind:target=value and run in the order given, so a field is set before the click that saves it.
 * State is read back either through QueryServiceHelper or from J01Data.store, the JSON store
 * behind the data passed to the run.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;
import kd.fi.bcm.formplugin.model.ModelEdit;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/**
 * J1 actions: a dimension field picked for a new row of an extended model and saved with it; the model's OLAP data copied from one year into another;
 * period 13 switched on for the model (its data declares the period tree's parent as a reference).
 * <p>
 * J1 model actions: a copy scheme saved as a named one; a later start year refused on the model page, an edit without a datasource refused; quarter detail switched on for a saved model.
 * <p>
 * J1 model action: a start year moved back on a model whose fiscal year begins in the previous calendar year moves the orgs' first change
 * records and the first template versions to the new first month. j01/years.json declares the year tree's parent a reference, taken only
 * in a JVM where no earlier run typed it (as J01ModelStartYearTest).
 * <p>
 * J1 model page rules.
 * <p>
 * J1 model actions.
 * <p>
 * J1 model upgrade refused while the model's OLAP server has no dynamic computing.
 * <p>
 * J1: a new model's year starting in the year before offers February on as its first period; day detail switches month inclusion.
 */
class J01ModelTest {
    @Test
    void j01ADimensionPickedForANewRowOfTheExtendedModelIsSavedWithIt() throws Exception {
        // what the field picker (bcm_extmodelfieldsetting, its plug-in not in the tree) hands back: the picked field, serialized
        DynamicObject period = new DynamicObject(new DynamicObjectType("bcm_extmodelfieldsetting"));
        // The id is looked up in the J01 data by entity and number, so the saved row can be
        // matched against the Period record of bcm_dimension.
        period.set("id", J01Data.id("bcm_dimension", "Period"));
        period.set("typecode", 1);
        period.set("number", "Period");
        period.set("name", "期间");
        // addrow adds the row, click:field opens the picker, closed:selectField hands back the
        // byte-serialized pick, and bar_save saves; focusId names extended model 8301 of model
        // 7101.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "item:addrow", "click:field", "closed:selectField=\"" + ObjectSerialUtil.toByteSerialized(period) + "\"", "item:bar_save");
        // Shows that click:field opened the picker with the model id and an extendsModel
        // parameter.
        assertTrue(out.contains("showForm: bcm_extmodelfieldsetting {KEY_MODEL_ID=7101, extendsModel="), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        DynamicObject added = QueryServiceHelper.queryOne("bcm_extmodeldim", "isnecessary,uniquecheck",
                new QFilter("extmodelid", "=", 8301L).and("dimension", "=", period.getLong("id")).toArray());
        // The dimension picked this way is saved as both required and unique-checked.
        assertTrue(added.getBoolean("isnecessary") && added.getBoolean("uniquecheck"));
        // After the save, extended model 8301 holds 3 rows in all, the new Period row among them.
        assertEquals(3, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01TheModelsDataIsCopiedFromOneYearIntoAnother() throws Exception {
        // mid1 and mnum1 carry the member id and number; filltypevalue1 is 10 on both sides.
        String year = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        String data = J01Data.copyWithExtra();
        // The copy goes from FY2026 to FY2025 on model 7101 and is started by btn_copy.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:from_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_copy");
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        // the run ends once the copy handed to the model OLAP pool is done: the FY2026 cell (100.5) stands in FY2025 too
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        // Two cells after the copy: the FY2026 original and its FY2025 copy at index 1.
        assertEquals(2, cells.size());
        JSONObject copied = cells.getJSONObject(1);
        assertEquals("FY2025", copied.getString("Year"));
        assertEquals("R1003", copied.getString("Account"));
        assertEquals(100.5, copied.getDoubleValue("FMONEY"));
    }

    @Test
    void j01Period13SwitchedOnForTheModelIsAddedAfterDecember() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra("/j01/m13.json"), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101",
                "field:monthinclude13=boolean", "set:monthinclude13=true", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        DynamicObject m13 = QueryServiceHelper.queryOne("bcm_periodmembertree", "longnumber,dseq",
            new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "M_M13")});
        // M_M13 hangs under M_Q4 of M_HF2, so its longnumber runs through the half-year and the
        // quarter.
        assertEquals("Period!M_YearTotal!M_HF2!M_Q4!M_M13", m13.getString("longnumber"));
        // dseq 4 ranks it fourth among M_Q4's children, after three siblings.
        assertEquals(4, m13.getInt("dseq"));
        // The flag itself is saved on the model, not only the new member.
        assertTrue(QueryServiceHelper.queryOne("bcm_model", "monthinclude13", new QFilter("id", "=", 7101L).toArray()).getBoolean("monthinclude13"));
    }

    @Test
    void j01TheChosenCopySchemeIsHandedToTheSaveAsPageAndItsSaveReported() throws Exception {
        // Same member format and years as the copy test; here btn_save opens the save-as page and
        // closed:saveTemplate=9601 returns from it.
        String year = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101",
                "closed:from_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_save", "closed:saveTemplate=9601");
        // The log is cut from the showForm line so its parameters and the report that follows can
        // be read together.
        String shown = out.substring(out.indexOf("showForm: bcm_modelolap_record {scheme="));
        assertTrue(shown.contains(", model=7101}\nshowSuccessNotification: 方案保存成功。\n"), out);
        // the scheme handed over is the page's: Year from FY2026 to FY2025, to be stored as a scheme (storage type 1)
        String scheme = shown.substring("showForm: bcm_modelolap_record {scheme=".length(), shown.indexOf(", model="));
        // The scheme parameter is Base64 text; deserializing it gives back the ModelOlapScheme the
        // page built.
        ModelOlapScheme handed = (ModelOlapScheme) SerializationUtils.deSerializeFromBase64(scheme);
        assertEquals("Year 财年：FY2026 2026年 --> FY2025 2025年\n", handed.toString());
        assertEquals("1", handed.getStoragetype());
    }

    @Test
    void j01AStartYearLaterThanTheModelsIsRefusedAndTheOldOneKept() throws Exception {
        // the model starts at index 28 (FY2024); 29 is later
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:startfy=29", "show:startfy");
        // The refusal is a tip, after which the page caches startfyIsChange and the field goes
        // back to 28, which show prints last.
        assertTrue(out.endsWith("showTipNotification: 不允许选择比原本大的财年。\npageCache.put: startfyIsChange = true\nshow: startfy = 28\n"), out);
    }

    @Test
    void j01AnEditWithoutADatasourceIsRefusedAndTheModelKept() throws Exception {
        // description is changed too, so a write of the edit would show; set:datasource= clears
        // the datasource.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:description=No source",
                "set:datasource=", "click:btn_edit");
        // The empty datasource ends the run with a KDBizException, which is the log's last line.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 数据源不能为空。\n"), out);
        // The description is still empty, so no part of the refused edit was stored.
        assertEquals("", QueryServiceHelper.queryOne("bcm_model", "description", new QFilter("id", "=", 7101L).toArray()).getString("description"));
    }

    @Test
    void j01QuarterDetailSwitchedOnForASavedModelAddsTheQuarterTreeBesideTheMonths() throws Exception {
        // Only isdetailtoqrt changes before btn_edit saves the model.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:isdetailtoqrt=true", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        QFilter model = new QFilter("model", "=", 7101L);
        assertTrue(QueryServiceHelper.queryOne("bcm_model", "isdetailtoqrt", new QFilter("id", "=", 7101L).toArray()).getBoolean("isdetailtoqrt"));
        // after M_YearTotal (dseq 1) under the period root
        assertEquals("Period!Q_YearTotal 2", longNumberAndSeq(model, "Q_YearTotal"));
        // Q_Q4 sits directly under Q_YearTotal, fourth among its children.
        assertEquals("Period!Q_YearTotal!Q_Q4 4", longNumberAndSeq(model, "Q_Q4"));
    }

    /**
     * Joins longnumber and dseq with a space so one assertion checks both place and order; the
     * caller's model filter is combined with the number filter.
     */
    private static String longNumberAndSeq(QFilter model, String number) {
        DynamicObject m = QueryServiceHelper.queryOne("bcm_periodmembertree", "longnumber,dseq", new QFilter[] {model, new QFilter("number", "=", number)});
        return m.getString("longnumber") + " " + m.getInt("dseq");
    }

    @Test
    void j01AnEarlierStartYearOfAYearBegunTheYearBeforeDatesTheFirstRecordsAndTemplatesFromItsFirstMonth() throws Exception {
        // j01/years.json as J01ModelStartYearTest takes it; j01/pre.json: the year begins in April of the year before (type 0, month 4),
        // org 9801 of the model with its first change record (seq 1) and a later one (seq 2)
        String data = J01Data.copyWithExtra("/j01/years.json", "/j01/pre.json");
        // The page steps are the plain start-year move; only the extra pre.json data differs.
        String out = Launcher.run(data, "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "field:startfy=text", "field:beginperiod=text",
                "set:startfy=26", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // index 26 is FY2022, which began in April 2021
        JSONObject store = J01Data.store(data);
        JSONArray records = store.getJSONArray("bcm_entitybizrecord");
        // Only the first change record moves to 2021-04-01, the first month of FY2022; the later
        // one keeps 2025-01-01.
        assertEquals("2021-04-01 00:00:00 2025-01-01 00:00:00", records.getJSONObject(0).getString("effdate") + " " + records.getJSONObject(1).getString("effdate"));
        // Every template row must carry the new date; note that allMatch also holds on an empty
        // array.
        assertTrue(store.getJSONArray("bcm_templateentity").stream().allMatch(t -> "2021-04-01 00:00:00".equals(((JSONObject) t).getString("effectivedate"))), out);
    }

    @Test
    void j01TheDynamicCalculationSettingsNeedAnEnableYearAndASecondSaveWithoutChangeSavesNothing() throws Exception {
        // the upgrade page as J01ModelPagesTest opens it (its enable year FY2026): saved with the year cleared, then with FY2026 twice
        String data = J01Data.copy("model");
        // Three saves: the first with no enable year, the next two with FY2026 and nothing changed
        // between them.
        String out = Launcher.run(data, "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:upgradeid=9001", "set:enableyear=", "click:save", "set:enableyear=FY2026", "click:save", "click:save");
        assertTrue(out.contains("showTipNotification: 请先设置动态计算启用年\n"), out);
        // The tip must come before the first success, so it belongs to the first save.
        assertTrue(out.indexOf("showTipNotification: 请先设置动态计算启用年") < out.indexOf("showSuccessNotification: 保存成功。"), out);
        // The third save ends on the no-change tip right after the second save's success.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\nshowTipNotification: 数据无变更。\n"), out);
        // One dyncalcinfo row after three saves, so neither the refused nor the unchanged save
        // added one.
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_upgrade_dyncalcinfo").size());
    }

    @Test
    void j01DynamicCalculationFromAYearWithAnExceptionPeriodShieldsThatYear() throws Exception {
        String data = J01Data.copy("model");
        // M_M01 is picked as the exception period with enable year FY2026, in a single save.
        String out = Launcher.run(data, "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:upgradeid=9001", "set:enableyear=FY2026", "set:exceperiod=M_M01", "click:save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // without an exception period only the years before FY2026 are shielded (as above)
        JSONObject store = J01Data.store(data);
        // With an exception period the shield rules also cover FY2026 itself; only the member ids
        // are compared, as a set.
        assertEquals(Set.of(J01Data.id("bcm_fymembertree", "FY2024"), J01Data.id("bcm_fymembertree", "FY2025"), J01Data.id("bcm_fymembertree", "FY2026")),
                store.getJSONArray("bcm_aggshieldruledis").stream().map(r -> ((JSONObject) r).getLong("member")).collect(Collectors.toSet()));
        // The exception period is stored as the data of the dyncalcinfo row.
        assertEquals("M_M01", store.getJSONArray("bcm_upgrade_dyncalcinfo").getJSONObject(0).getString("data"));
    }

    @Test
    void j01NoUpgradeRunsWhileTheModelsOlapServerHasNoDynamicComputing() throws Exception {
        // j01/nodynamic.json: cube M1's server without dynamic computing; started as J01ModelPagesTest starts the upgrade
        String out = Launcher.run(J01Data.copyWithExtra("/j01/nodynamic.json"), "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:upgradeid=9001", "set:enableyear=FY2026", "click:btn_start");
        // The unsupported-datasource tip is the log's last line, so nothing ran after it; the
        // noneMatch check below also holds when the model has no status rows at all.
        assertTrue(out.endsWith("showTipNotification: 当前体系数据源不支持动态计算，无法升级。请先通知运维人员升级动态计算数据源，以支持动态计算。\n"), out);
        // with it every step runs (status 1)
        assertTrue(QueryServiceHelper.query("bcm_upgradestatus", "status", new QFilter("model", "=", 7101L).toArray()).stream()
                .noneMatch(x -> x.getInt("status") == 1), out);
    }

    @Test
    void aYearBegunTheYearBeforeStartsInFebruary() throws Exception {
        // No pk is given, so the page is for a new model; beginyearofmonth 0 marks the year as
        // begun in the year before.
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "field:beginperiod=text",
                "field:beginyearofmonth=text", "set:beginyearofmonth=0", "show:beginperiod");
        // Setting it makes the page write beginperiod 2 itself, and show then reads the same 2.
        assertTrue(out.endsWith("setValue: beginperiod = 2\nshow: beginperiod = 2\n"), out);
    }

    @Test
    void dayDetailSwitchesMonthInclusion() throws Exception {
        // isdetailtoday is switched on and then off, with qrtincludemouth shown after each switch.
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "field:isdetailtoday=boolean",
                "field:qrtincludemouth=boolean", "set:isdetailtoday=true", "show:qrtincludemouth", "set:isdetailtoday=false", "show:qrtincludemouth");
        // Each switch both enables qrtincludemouth and sets it to match: true with true, false
        // with false.
        assertTrue(out.endsWith("setEnable: [qrtincludemouth] = true\nsetValue: qrtincludemouth = true\nshow: qrtincludemouth = true\n"
                + "setEnable: [qrtincludemouth] = false\nsetValue: qrtincludemouth = false\nshow: qrtincludemouth = false\n"), out);
    }
}

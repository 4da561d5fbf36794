/*
 * Covers four areas. The model page edits an existing model in place. The upgrade-log page saves
 * the dynamic-calculation enable year and runs the upgrade steps. The OLAP operation page records
 * and performs a year-to-year copy. The open data API (ModelOlapDataQueryPlugin, run as webapi)
 * answers cells for a filter and refuses a filter with two periods. Page tests read both the
 * transcript and the stored rows, and the copy test also reads the OLAP cells kept in the data's
 * _olap object.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.ModelEdit;
import kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/** J1: the upgrade log's dynamic-calculation settings, and the open API's check of its filter. */
class J01ModelPagesTest {
    @Test
    void anExistingModelIsEditedInPlace() throws Exception {
        // pk:7101 opens the stored model M1. Its name and description are changed, then btn_edit
        // saves them.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101",
                "set:name=Group", "set:description=Group model", "click:btn_edit");
        // For an existing model the save button is hidden, and btn_edit performs the save.
        assertTrue(out.contains("setVisible: [btn_save] = false"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "name,description,number", new QFilter("id", "=", 7101L).toArray());
        assertEquals("Group", model.getString("name"));
        assertEquals("Group model", model.getString("description"));
        // The number is not among the edited fields and keeps its stored value.
        assertEquals("M1", model.getString("number"));
    }

    @Test
    void savingTheEnableYearShieldsTheYearsBeforeIt() throws Exception {
        // Opens upgrade record 9001 for model 7101 and sets FY2026 as the enable year before
        // saving.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:upgradeid=9001", "set:enableyear=FY2026", "click:save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("FY2026", QueryServiceHelper.queryOne("bcm_upgrade_dyncalcinfo", "enableyear",
                new QFilter("model", "=", 7101L).toArray()).getString("enableyear"));
        // A null filter reads every row of bcm_aggshieldruledis. The set must be exactly FY2024
        // and FY2025, the years before FY2026.
        Set<Long> shielded = QueryServiceHelper.query("bcm_aggshieldruledis", "member", null).stream()
                .map(x -> x.getLong("member")).collect(Collectors.toSet());
        assertEquals(Set.of(J01Data.id("bcm_fymembertree", "FY2024"), J01Data.id("bcm_fymembertree", "FY2025")), shielded);
    }

    @Test
    void theUpgradeRunsEveryStepAndKeepsTheEnableYear() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:upgradeid=9001", "set:enableyear=FY2026", "click:btn_start");
        // When the run ends, btn_start is hidden and btn_re_start is shown.
        assertTrue(out.endsWith("setVisible: [btn_start] = false\nsetVisible: [btn_re_start] = true\n"), out);
        // Only the steps stored with status 1 are counted, and all fifteen listed steps must be
        // among them.
        Set<String> done = QueryServiceHelper.query("bcm_upgradestatus", "number,status", new QFilter("model", "=", 7101L).toArray())
                .stream().filter(x -> x.getInt("status") == 1).map(x -> x.getString("number")).collect(Collectors.toSet());
        assertEquals(Set.of("dimension", "InvElim", "AccountMul", "template", "chk", "Linksource", "ReportAdjustProcess",
                "RptAdjustQueryScheme", "WorkPaper", "Convert", "BizRule", "rate", "AnalyticsSolutionData", "perm", "baseDataConfig"), done);
        assertEquals("FY2026", QueryServiceHelper.queryOne("bcm_upgrade_dyncalcinfo", "enableyear",
                new QFilter("model", "=", 7101L).toArray()).getString("enableyear"));
    }

    @Test
    void aDataCopyFromOneYearToAnotherIsRecordedAndCopiesTheCells() throws Exception {
        // The member picker's return for one year member: id, number, and filltypevalue 10.
        String member = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101",
                "closed:from_Year=" + String.format(member, J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + String.format(member, J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_copy");
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_modelolap_record", "runmodel,rundetails", new QFilter("model", "=", 7101L).toArray());
        // The copy is logged with runmodel "0", and rundetails reads as source --> target.
        assertEquals("0", scheme.getString("runmodel"));
        assertEquals("Year 财年：FY2026 2026年 --> FY2025 2025年\n", scheme.getString("rundetails"));
        // the copy runs on the model OLAP pool; the run ends once it is done, so FY2025 holds FY2026's cell
        assertTrue(J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").toString().contains("\"Year\":\"FY2025\""));
    }

    @Test
    void openApiAnswersTheModelsCellsForTheView() throws Exception {
        // The body names the model M1 and gives exactly one member for each of Entity, Scenario,
        // Year, Period and Currency.
        String out = Launcher.run(J01Data.copyWithExtra(), "webapi", ModelOlapDataQueryPlugin.class.getName(),
                "{\"modelShowNumber\":\"M1\",\"modelName\":\"M1\",\"filter\":{\"Entity\":[\"Entity\"],\"Scenario\":[\"MRpt\"],"
                        + "\"Year\":[\"FY2026\"],\"Period\":[\"M_M01\"],\"Currency\":[\"CNY\"]}}");
        assertTrue(out.contains("\"total\":1,"), out);
        // A result row lists the remaining dimensions' member numbers followed by the value 100.5.
        assertTrue(out.contains("[\"R1003\",\"MRpt\",\"Rpt\",\"ATTotal\",\"EOP\",\"ICNone\",100.5]"), out);
    }

    @Test
    void openApiRefusesAFilterWithTwoPeriods() throws Exception {
        // Period holds two members, so the filter breaks the one-value rule and the API answers
        // with the message below.
        String out = Launcher.run(J01Data.copy("model"), "webapi", ModelOlapDataQueryPlugin.class.getName(),
                "{\"modelShowNumber\":\"M1\",\"modelName\":\"M1\",\"filter\":{\"Entity\":[\"Entity\"],\"Scenario\":[\"MRpt\"],"
                        + "\"Year\":[\"FY2026\"],\"Period\":[\"M_M01\",\"M_M02\"],\"Currency\":[\"DC\"]}}");
        assertTrue(out.contains("\"message\":\"Entity|Scenario|Year|Period|Currency parameters are required in filter and each item can only pass a unique value.\""), out);
    }
}

package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** J1: what a new CM model gets from its preset files (the step ModelEdit runs after the model's save). */
class J01PresetDimensionsTest {
    private static Set<String> numbers(String entity, long modelId) {
        return QueryServiceHelper.query(entity, "number", new QFilter("model", "=", modelId).toArray()).stream()
                .map(x -> x.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void newModelGetsItsPresetDimensionsMembersTemplatesAndRules() {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
        ds.set("number", "olapj01");
        ds.set("username", "olap");
        ds.set("password", "olap");
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "J01P");
        model.set("startfy", "28");
        model.set("presetyear", "2");
        model.set("isdetailtomonth", true);
        model.set("defineddim", "");
        model.set("datasource", ds);
        SaveServiceHelper.save(new DynamicObject[] {model});
        long modelId = model.getLong("id");

        PreDimensionUtil pre = new PreDimensionUtil(BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"), ApplicationTypeEnum.CM);
        pre.afterModelSave(pre.resolveDimemTrees());

        assertEquals(Set.of("Account", "Entity", "Year", "Period", "Scenario", "Process", "Currency", "InternalCompany",
                "AuditTrail", "ChangeType"), numbers("bcm_dimension", modelId));
        assertEquals(Set.of("Year", "AllYear", "FY2024", "FY2025"), numbers("bcm_fymembertree", modelId));
        assertTrue(numbers("bcm_periodmembertree", modelId).containsAll(Set.of("M_M01", "M_M12")), "months");
        assertTrue(numbers("bcm_processmembertree", modelId).containsAll(Set.of("Rpt", "TARPT")), "process");
        assertTrue(numbers("bcm_accountmembertree", modelId).containsAll(Set.of("Account", "R1003", "R3066")), "accounts");
        assertEquals(Set.of("BS", "PL", "CF"), numbers("bcm_templateentity", modelId));
        assertEquals(Set.of("PresetRule01", "PresetRule02", "PresetRule03"), numbers("bcm_bizruleentity", modelId));
        assertEquals(3, QueryServiceHelper.query("bcm_brallocateentity", "id", new QFilter("model", "=", modelId).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", true)}).size());
        // exchange-rate accounts take no part in consolidation
        assertTrue(QueryServiceHelper.query("bcm_accountmembertree", "isparticipmerge",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("accounttype", "=", "8")}).stream()
                .noneMatch(x -> x.getBoolean("isparticipmerge")), "rate accounts");
    }
}

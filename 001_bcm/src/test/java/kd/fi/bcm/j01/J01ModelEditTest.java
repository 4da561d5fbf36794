/*
 * Saves a new model through ModelEdit on bcm_model with datasource 7001 and reads back what the
 * save created: the dimensions, the members of each dimension, templates, business rules,
 * allocations and exchange-rate members. A second test opens the page on data with no datasource
 * and checks that the user is told no OLAP service is available. Results come from
 * QueryServiceHelper queries filtered by the new model's id and, for the rate members, from
 * MemberReader by model number.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.model.ModelEdit;

/** J1: a new model, on the stored OLAP datasource (the stand-in's in-memory OLAP), saved with its preset dimensions. */
class J01ModelEditTest {
    /**
     * The tip shown when no OLAP datasource is available. It is checked both as absent and as
     * present.
     */
    private static final String NO_OLAP = "showTipNotification: 无可用的OLAP服务，请联系系统管理员配置后重试。";

    /**
     * Collects the number of every row of the given entity whose model is modelId, as a set so
     * that order doesn't matter.
     */
    private static Set<String> numbers(String entity, long modelId) {
        return QueryServiceHelper.query(entity, "number", new QFilter("model", "=", modelId).toArray()).stream()
                .map(x -> x.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void newModelIsSavedWithItsPresetDimensions() throws Exception {
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "set:number=M1",
                "set:shownumber=M1", "set:name=Group", "set:presetyear=2", "set:isdetailtomonth=true",
                "set:datasource=bcm_datasourceedit:7001", "op:save");
        // The chosen datasource 7001 is written to the form before the save.
        assertTrue(out.contains("setValue: datasource = 7001"), out);
        assertFalse(out.contains(NO_OLAP) || out.contains("exception:"), out);
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M1").toArray()).getLong("id");
        // The page hands the new id back to its parent.
        assertTrue(out.contains("returnDataToParent: " + modelId), out);

        assertEquals(Set.of("Account", "Entity", "Year", "Period", "Scenario", "Process", "Currency", "InternalCompany",
                "AuditTrail", "ChangeType"), numbers("bcm_dimension", modelId));
        // The expected years follow the clock. For example, in 2026 the set must be Year, AllYear,
        // FY2026 and FY2027, and nothing else.
        int year = java.time.LocalDate.now().getYear();
        assertEquals(Set.of("Year", "AllYear", "FY" + year, "FY" + (year + 1)), numbers("bcm_fymembertree", modelId));
        assertTrue(numbers("bcm_periodmembertree", modelId).containsAll(Set.of("M_M01", "M_M12")), "months");
        assertTrue(numbers("bcm_processmembertree", modelId).containsAll(Set.of("Rpt", "TARPT")), "process");
        assertTrue(numbers("bcm_accountmembertree", modelId).containsAll(Set.of("Account", "R1003", "R3066")), "accounts");
        // the system members the rate page writes its cells on
        assertTrue(numbers("bcm_audittrialmembertree", modelId).contains("ATNone"), "audit trail");
        assertTrue(numbers("bcm_changetypemembertree", modelId).contains("EndingBalance"), "change type");
        assertEquals(Set.of("BS", "PL", "CF"), numbers("bcm_templateentity", modelId));
        assertEquals(Set.of("PresetRule01", "PresetRule02", "PresetRule03"), numbers("bcm_bizruleentity", modelId));
        // Three allocation rows are created for the model.
        assertEquals(3, QueryServiceHelper.query("bcm_brallocateentity", "id", new QFilter("model", "=", modelId).toArray()).size());
        // Two entity members of the new model are flagged isexchangerate.
        assertEquals(2, QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", true)}).size());
        // exchange-rate accounts take no part in consolidation
        assertTrue(QueryServiceHelper.query("bcm_accountmembertree", "isparticipmerge",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("accounttype", "=", "8")}).stream()
                .noneMatch(x -> x.getBoolean("isparticipmerge")), "rate accounts");
        // under ExchangeRate, the number the rate code finds them by
        assertEquals(Set.of("ClosingRate", "AverageRate", "BOYRate", "UserdefinedRate", "BOYAverageRate", "BOYUserdefinedRate"),
                MemberReader.findMemberByNumber("M1", "Account", "ExchangeRate").getChildren().stream()
                        .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
    }

    @Test
    void withoutADatasourceTheUserIsTold() throws Exception {
        // Data "none" holds no datasource. Opening the page alone should raise the tip and set no
        // datasource value.
        String out = Launcher.run(J01Data.copy("none"), "form", "bcm_model", ModelEdit.class.getName());
        assertTrue(out.contains(NO_OLAP), out);
        assertFalse(out.contains("setValue: datasource"), out);
    }
}

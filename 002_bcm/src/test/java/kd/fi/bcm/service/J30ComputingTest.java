package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J30: consolidation computing served by name, on a model with an org tree, year, period and scenario from a data file. */
class J30ComputingTest {

    private static final String ORG = "{\"modelId\":3000000000001,\"modelNum\":\"J30M\",\"orgId\":3000000000101,\"orgNum\":\"O1\","
            + "\"fyId\":3000000000131,\"fyNum\":\"FY2024\",\"periodId\":3000000000141,\"periodNum\":\"M_M01\","
            + "\"scenarioId\":3000000000151,\"scenarioNum\":\"MRpt\"}";

    @Test
    void consolidatingALeafOrgRecordsItsCalculatedStatusInItsCurrency() {
        String out = Launcher.run("service", "CslService", "cslCalculateFormBizrule", ORG, J29Store.data("J30_model"));
        assertTrue(out.trim().endsWith("null"), out);
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_mergecontrolstatus", "model,orgNumber,currencynumber,calculatestatus,period", null);
        assertEquals(1, status.size());
        DynamicObject s = status.get(0);
        assertEquals("O1", s.getString("orgNumber"));
        assertEquals("CNY", s.getString("currencynumber"));
        assertEquals("C", s.getString("calculatestatus"));
        assertEquals(3000000000141L, s.getLong("period"));
    }

    @Test
    void convertingToUsdWithoutARateOnThePathRunsOnlyTheRulesAndReportsNoError() {
        String param = "{\"templateId\":null,\"cvtCurrency\":{\"p1\":3000000000162,\"p2\":\"USD\"},\"fixScopeParam\":{"
                + "\"Entity\":{\"p1\":\"O1\",\"p2\":3000000000101},\"Year\":{\"p1\":\"FY2024\",\"p2\":3000000000131},"
                + "\"Currency\":{\"p1\":\"EC\",\"p2\":3000000000163},\"Period\":{\"p1\":\"M_M01\",\"p2\":3000000000141},"
                + "\"Scenario\":{\"p1\":\"MRpt\",\"p2\":3000000000151}},\"model\":{\"p1\":3000000000001,\"p2\":\"J30M\"},"
                + "\"needMonitorDataStatus\":true,\"forceExec\":false,\"scope\":{}}";
        assertEquals("", Launcher.run("service", "ConvertService", "convert", param, J29Store.data("J30_model")).trim());
    }
}

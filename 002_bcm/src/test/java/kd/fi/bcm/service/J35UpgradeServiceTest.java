package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J35: upgrade services served by name, run as the host runs them after its upgrade SQL file. */
class J35UpgradeServiceTest {

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void dimensionMemberUpgradeAddsTheSystemMemberToEachConsolidationModelOnce() {
        long model = save("bcm_model", "number", "J35M", "reporttype", "1").getLong("id");
        save("bcm_audittrialmembertree", "number", "AuditTrail", "model", model, "dimension", 3501L);
        QFilter[] atNone = {new QFilter("model", "=", model), new QFilter("number", "=", "ATNone")};

        String out = Launcher.run("service", "ATNoneUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        assertTrue(out.contains("\"success\":true"), out);
        DynamicObject node = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "longnumber,dimension,level,isleaf", atNone);
        assertEquals("AuditTrail!ATNone", node.getString("longnumber"));
        assertEquals(3501L, node.getLong("dimension"));
        assertEquals(1, QueryServiceHelper.query("bcm_audittrialmember", "id", atNone).size());

        Launcher.run("service", "ATNoneUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        assertEquals(1, QueryServiceHelper.query("bcm_audittrialmembertree", "id", atNone).size());
    }
    @Test
    void formulaUpgradeWritesTheMissingEchoOfEachConversionFormula() {
        DynamicObject udf = save("bcm_userdefcvtformula", "convertformula", "(PeriodSumAmount*ClosingRate)", "cvtformulaechoed", "");

        String out = Launcher.run("service", "SpecialCvtFormulaUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        assertTrue(out.contains("\"success\":true"), out);
        assertEquals("(CVT(\"cvtfactor@PeriodSumAmount\")*CVT(\"exchange@ClosingRate\"))",
                BusinessDataServiceHelper.loadSingle(udf.getPkValue(), "bcm_userdefcvtformula").getString("cvtformulaechoed"));
    }
}

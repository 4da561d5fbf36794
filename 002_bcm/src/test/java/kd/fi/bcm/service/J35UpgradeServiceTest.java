/*
 * Serves single upgrade services by name through the launcher and checks what they wrote: a
 * dimension member added once per model, an error answered as JSON rather than thrown, a missing
 * formula echo filled in, and a model upgrade step built directly with its context. Idempotence is
 * checked by running a service or step a second time and counting the rows again.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static kd.fi.bcm.service.J29Store.save;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: upgrade services served by name, run as the host runs them after its upgrade SQL file. */
class J35UpgradeServiceTest {

    @Test
    void dimensionMemberUpgradeAddsTheSystemMemberToEachConsolidationModelOnce() {
        // Kept in a variable so the second run below uses the same fixture reference.
        String data = J29Store.data("J35_atnone");
        String out = Launcher.run("service", "ATNoneUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", data);
        assertTrue(out.contains("\"success\":true"), out);
        // Reused for the tree and the member table, so both counts are of rows numbered ATNone.
        QFilter[] atNone = {new QFilter("number", "=", "ATNone")};
        DynamicObject node = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "model,longnumber,dimension,level,isleaf", atNone);
        assertEquals(3500000000001L, node.getLong("model"));
        assertEquals("AuditTrail!ATNone", node.getString("longnumber"));
        assertEquals(3500000000011L, node.getLong("dimension"));
        // Level 2 puts ATNone one level below the AuditTrail root named in its long number.
        assertEquals(2, node.getInt("level"));
        assertEquals(1, QueryServiceHelper.query("bcm_audittrialmember", "id", atNone).size());

        // run again on what it saved: nothing added
        Launcher.run("service", "ATNoneUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", data);
        // A second run on the same data must still leave one tree row, so a model that already
        // holds the member is passed over.
        assertEquals(1, QueryServiceHelper.query("bcm_audittrialmembertree", "id", atNone).size());
    }

    @Test
    void aFailingUpgradeAnswersItsErrorToTheHostInsteadOfThrowing() {
        // a consolidation model without the AuditTrail root the new member hangs under
        String out = Launcher.run("service", "ATNoneUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql",
                J29Store.data("J35_noparent"));
        // The reply must still be a JSON object with success false and an errorInfo that begins
        // with Java's null-dereference message, so the failure comes back as an answer instead of
        // escaping the launcher.
        assertTrue(out.startsWith("{") && out.contains("\"success\":false") && out.contains("\"errorInfo\":\"Cannot invoke"), out);
    }

    @Test
    void formulaUpgradeWritesTheMissingEchoOfEachConversionFormula() {
        // Saved with an empty echo so the service finds a conversion formula whose echo is
        // missing.
        DynamicObject udf = save("bcm_userdefcvtformula", "convertformula", "(PeriodSumAmount*ClosingRate)", "cvtformulaechoed", "");

        // No data argument is given, so the service runs on the store as the save above left it.
        String out = Launcher.run("service", "SpecialCvtFormulaUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        assertTrue(out.contains("\"success\":true"), out);
        // Each operand is wrapped in CVT with its own prefix, PeriodSumAmount as
        // cvtfactor@PeriodSumAmount and ClosingRate as exchange@ClosingRate, while the operator
        // and brackets are kept.
        assertEquals("(CVT(\"cvtfactor@PeriodSumAmount\")*CVT(\"exchange@ClosingRate\"))",
                BusinessDataServiceHelper.loadSingle(udf.getPkValue(), "bcm_userdefcvtformula").getString("cvtformulaechoed"));
    }

    @Test
    void aModelUpgradeStepAddsTheDefaultRateSchemeAndItsRootOrgAndRecordsItsStatus() {
        // RateCslSchemeUpgradeService is registered by name but has no no-arg constructor: the model upgrade form
        // (ModelUpgradeLogPlugin) builds it with the model's upgrade context, as here
        assertEquals("J29M", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "2900000000001", J29Store.data("J29_model")).trim());
        kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService step = new kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService(
                java.util.Collections.singletonList("dimension"), "rate", null,
                new kd.fi.bcm.business.upgrade.UpgradeContext("J29M", 2900000000001L, new java.util.Date()));
        assertTrue(step.doExcuteUpgrade());
        assertEquals("1", QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", new QFilter("number", "=", "DefaultRateScheme").toArray()).getString("nodetype"));
        DynamicObject rateRoot = QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber,isexchangerate", new QFilter("number", "=", "RateEntity").toArray());
        assertEquals("Entity!RateEntity", rateRoot.getString("longnumber"));
        assertTrue(rateRoot.getBoolean("isexchangerate"));
        // Status 1 on the "rate" upgrade status row is the recorded outcome; the second run must
        // also return true and add no second RateEntity.
        assertEquals(1, QueryServiceHelper.queryOne("bcm_upgradestatus", "status", new QFilter("number", "=", "rate").toArray()).getInt("status"));
        // run again: nothing added twice
        assertTrue(step.doExcuteUpgrade());
        assertEquals(1, QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("number", "=", "RateEntity").toArray()).size());
    }
}

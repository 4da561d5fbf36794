/*
 * Loads the FIN model with IS2's child-range assignment added to the J31GlSchemeTest fixtures. It
 * runs the batch entry integration for FY2024 M_M01 and checks both the scheme's execution record
 * and the single cube cell the run wrote.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31 BatchEntryIntegrationMsService.execute on the FIN model of J31GlSchemeTest with IS2 assigned to G1's children (range 20,
 * j29/J31_childrange) instead of O1 itself.
 */
class J31BatchEntryRangeTest {

    @Test
    void aSchemeAssignedToAGroupsChildrenRunsForItsChildOrg() {
        // j29/J31_childrange is the only file this list adds to J31GlSchemeTest's batch entry run,
        // so any difference in outcome comes from the range assignment.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl",
                "j29/J31_midlib", "j29/J31_midentry", "j29/J31_childrange"));
        // The service answers true as text once it has scheduled and run the schemes.
        assertEquals("true", Launcher.run("service", "BatchEntryIntegrationMsService", "execute",
                "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"}").trim());
        // The record is looked up by IS2's scheme id. Status 3, step B and org O1 show that it ran
        // as an entry step for the child.
        DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus,step,org.number", new QFilter("scheme", "=",
                3480000000662L).toArray());
        assertEquals("3 B O1", rec.getInt("collectstatus") + " " + rec.getString("step") + " " + rec.getString("org.number"));
        // only the first child matched (O1; O2 not run), its middle-library balance written as J31GlSchemeTest's run writes it
        assertEquals("O1 A1 FY2024 M_M01 MRpt IRpt ICNone CNY 120.5", J31GlSchemeTest.cell());
    }
}

/*
 * Reuses J31GlSchemeTest's batch entry fixtures and saves a merge control row that marks O1's flow
 * status C. It then checks that the batch entry integration answers with the refusal message and
 * leaves no execution record for the scheme.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31: BatchEntryIntegrationMsService.execute refuses to schedule when the consolidation flow of one of the model's orgs is
 * submitted (the run of J31GlSchemeTest's batch entry integration, O1's merge control flow status C).
 */
class J31BatchEntrySubmittedTest {

    @Test
    void aSubmittedOrgStopsTheWholeBatchEntryIntegration() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib", "j29/J31_midentry"));
        // The saved row ties model 3480000000001 and org 3480000000101 to archive status A and
        // flow status C; it is the only thing that differs from the passing batch entry run.
        J29Store.save("bcm_mergecontrolentity", "model", 3480000000001L, "org", 3480000000101L, "archivestatus", "A", "flowstatus", "C");
        String out = Launcher.run("service", "BatchEntryIntegrationMsService", "execute",
                "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"}");
        // The refusal comes back as the call's text output, not as a thrown exception, so the test
        // searches that output for the message.
        assertTrue(out.contains("智能合并下该组织的流程状态为“已提交”，不允许调度"), out);
        // the scheme of the run (3480000000662) got no execution record
        assertEquals(0, QueryServiceHelper.query("bcm_isschemeexecuterec", "id", new QFilter("scheme", "=", 3480000000662L).toArray()).size());
    }
}

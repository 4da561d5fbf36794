/*
 * Drives CslService.cslCalculate through the launcher with an execute context and an org node
 * built from the same model, scenario, year and period ids. It then checks that the service's
 * output ends in null and that the store holds exactly one merge-status row, for O1 in CNY, marked
 * calculated.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.model.SimpleItem;

/** J30: CslService cslCalculate, the leg of CslServiceDispatcher that runs one org of a consolidation as a service. */
class J30CslTest {

    @Test
    void anOrgHandedAsTheDispatchersJsonIsConsolidated() {
        // Loads the J30_model fixture for model 3000000000001 first, because the context, the org
        // tree and the status query below all read that store.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3000000000001", J29Store.data("J30_model"));
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(3000000000001L, "J30M"), SimpleItem.newOne(3000000000101L, "O1"),
                SimpleItem.newOne(3000000000131L, "FY2024"), SimpleItem.newOne(3000000000141L, "M_M01"), SimpleItem.newOne(3000000000151L, "MRpt"), false);
        // genOrgNode picks O1 out of the tree built from the model, scenario, year and period ids
        // that the context also carries, so both arguments describe the same org.
        OrgNode node = OrgBuilder.build(3000000000001L, 3000000000151L, 3000000000131L, 3000000000141L).genOrgNode(3000000000101L);
        // Both arguments are passed as their toString text, which is the form the dispatcher hands
        // the service.
        String out = Launcher.run("service", "CslService", "cslCalculate", ctx.toString(), node.toString());
        assertTrue(out.trim().endsWith("null"), out);
        // O1 (leaf, CNY) calculated: its merge status of the period recorded as C
        assertEquals("[bcm_mergecontrolstatus{orgNumber=O1, currencynumber=CNY, calculatestatus=C, period=3000000000141}]",
                QueryServiceHelper.query("bcm_mergecontrolstatus", "orgNumber,currencynumber,calculatestatus,period", null).toString());
    }
}

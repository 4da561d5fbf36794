/*
 * Calls createInvestPaperEntry in-process with the map the host would pass, after a launcher call
 * has set up the J34R store with the case's sections. It reports the success count and the error
 * message.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.ServiceFactoryImpl;
import kd.fi.bcm.service.InvestMsService;

/**
 * J34: InvestMsService.createInvestPaperEntry (called by the host with a map, as ServiceFactoryImpl hands the service out) on the
 * J34R model of j29/J34R_model.json, its scenario MRpt versioned (j29/J34_versioned).
 */
class J34InvestEntryTest {

    private static String entries(String... adds) throws Exception {
        // Only sets up the store; its answer is unused.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29SectionStore.data("/j29/J34R_model.json", adds));
        Map<String, Object> p = new HashMap<>();
        p.put("model", 3470000000001L);
        p.put("scenario", 3470000000141L);
        p.put("year", 3470000000121L);
        p.put("period", 3470000000131L);
        p.put("org", 3470000000101L);
        // No invest paper ids are given, so nothing can be made and successCount is 0 in both
        // cases; only errorMsg tells them apart.
        p.put("investPaperPks", new HashSet<Long>());
        Map<String, Object> out = ((InvestMsService) ServiceFactoryImpl.getService("InvestMsService")).createInvestPaperEntry(p);
        // An absent errorMsg prints as "null" through string concatenation.
        return out.get("successCount") + " " + out.get("errorMsg");
    }

    @Test
    void eliminationEntriesOfAVersionedScenarioAreRefusedForAnOrgNotVersionedInThePeriod() throws Exception {
        assertEquals("0 当前组织未开启版本化。", entries("J34_versioned"));
        // j29/J34_versionedorg: O1 versioned in FY2024 M_M01; no error, no paper handed in, none made
        assertEquals("0 null", entries("J34_versioned", "J34_versionedorg"));
    }
}

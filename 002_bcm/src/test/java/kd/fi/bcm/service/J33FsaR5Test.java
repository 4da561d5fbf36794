package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J33: the financial analysis app reads a model's dimensions and its members' numbers (model J34V, j29r5/J33_members.json). */
class J33FsaR5Test {

    @Test
    void theAnalysisAppReadsEachDimensionAndTheConfirmedEnabledMembersInTheirOrder() {
        String data = J29Store.merged(null, "J34_invsheet", "J33_members");
        String dims = Launcher.run("service", "BCMToFSAMsService", "loadModuleAllDimensionMetas", "3480000000001", data);
        assertTrue(dims.contains("\"Account\":\"{\\\"v\\\":[3480000000018,\\\"Account\\\",\\\"Account\\\",\\\"bcm_accountmembertree\\\",\\\"account\\\",{},[]]}\""), dims);
        // of the asked entities O2 is not confirmed (status A): left out; G1 before O1 by their order (dseq)
        String members = "[3480000000101,3480000000102,3480000000103]";
        assertEquals("{\"G1\":\"Group 1\",\"O1\":\"Org 1\"}", Launcher.run("service", "BCMToFSAMsService", "loadDimensionMemberNumberNames",
                "bcm_entitymembertree", "3480000000011", members, "true").trim());
        assertEquals("{\"G1\":\"3480000000102\",\"O1\":\"3480000000101\"}", Launcher.run("service", "BCMToFSAMsService", "loadDimensionMemberNumberId",
                "bcm_entitymembertree", "3480000000011", members, "true").trim());
    }
}

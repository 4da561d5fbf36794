/*
 * Checks how BCMToFSAMsService answers the analysis app's reads of model J34V. One test covers all
 * dimension metadata, and members' numbers mapped to names or ids, kept to confirmed members in
 * dseq order. The other covers scheme members and the refusal when no usable scheme exists. Each
 * test merges the two data sets itself and passes them to its first call.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J33: the financial analysis app reads a model's dimensions and its members' numbers (model J34V, j29/J33_members.json). */
class J33FsaTest {

    @Test
    void theAnalysisAppReadsEachDimensionAndTheConfirmedEnabledMembersInTheirOrder() {
        String data = J29Store.merged(null, "J34_invsheet", "J33_members");
        // The answer maps each dimension number to a JSON string, so only the Account entry is
        // checked, by containment.
        String dims = Launcher.run("service", "BCMToFSAMsService", "loadModuleAllDimensionMetas", "3480000000001", data);
        assertTrue(dims.contains("\"Account\":\"{\\\"v\\\":[3480000000018,\\\"Account\\\",\\\"Account\\\",\\\"bcm_accountmembertree\\\",\\\"account\\\",{},[]]}\""), dims);
        // of the asked entities O2 is not confirmed (status A): left out; G1 before O1 by their order (dseq)
        String members = "[3480000000101,3480000000102,3480000000103]";
        // Both lookups get the same ids and the final true. The two answers share keys and key
        // order, with names in one and ids as strings in the other.
        assertEquals("{\"G1\":\"Group 1\",\"O1\":\"Org 1\"}", Launcher.run("service", "BCMToFSAMsService", "loadDimensionMemberNumberNames",
                "bcm_entitymembertree", "3480000000011", members, "true").trim());
        // The ids come back as strings: 3480000000102 for G1 and 3480000000101 for O1.
        assertEquals("{\"G1\":\"3480000000102\",\"O1\":\"3480000000101\"}", Launcher.run("service", "BCMToFSAMsService", "loadDimensionMemberNumberId",
                "bcm_entitymembertree", "3480000000011", members, "true").trim());
    }

    @Test
    void theAnalysisAppReadsTheMembersOfAConsolidationSchemeAndNeedsOneWhenNoneIsNamed() {
        String data = J29Store.merged(null, "J34_invsheet", "J33_members");
        // O1 by number in scheme 3480000000191: id, number, name, parent, long number, level, sequence, leaf, storage type, enabled
        assertEquals("{\"Entity!G1!O1\":\"{\\\"v\\\":[3480000000101,\\\"O1\\\",\\\"Org 1\\\",3480000000102,\\\"Entity!G1!O1\\\",2,3,true,\\\"2\\\",\\\"1\\\"]}\"}",
                Launcher.run("service", "BCMToFSAMsService", "loadDimensionMembers", "3480000000001", "3480000000191", "bcm_entitymembertree",
                        "3480000000011", "number", "[\"O1\"]", "true", "1", data).trim());
        // no scheme named: DefaultScheme or else the first enabled scheme node of the model, and S1 of J34V is not enabled
        assertTrue(Launcher.run("service", "BCMToFSAMsService", "loadDimensionMembers", "3480000000001", "null", "Entity", "number", "[\"O1\"]", "true", "1")
                .contains("this moduleId=3480000000001 has not CslScheme"));
    }
}

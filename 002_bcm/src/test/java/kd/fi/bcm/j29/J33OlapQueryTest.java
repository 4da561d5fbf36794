/*
 * Queries OLAP cells of model J34R through the launcher with Year, Period and Scenario fixed and
 * an Account filter of A1. Each case varies the Entity filter and the j29 sections laid over the
 * model. Answers are compared as whole JSON texts, so a change in field order or number form
 * breaks the cases.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J33: OlapDataQueryMsService.queryData with a filter given as a range of a member, and for a user who is no administrator (model J34R of
 * j29/J34R_model.json, cells j29/J33_olap).
 */
class J33OlapQueryTest {

    /**
     * J33_olap always goes first, so the cells are present, and each extra add comes after it,
     * replacing any section of the same key.
     */
    private static String query(String entityFilter, String... adds) throws Exception {
        return Launcher.run("service", "OlapDataQueryMsService", "queryData", "J34R",
                "{\"fixDim\":{\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\"},\"filters\":[" + entityFilter
                        + ",{\"dim\":\"Account\",\"val\":[\"A1\"]}],\"showDims\":[\"Entity\"]}",
                J29SectionStore.data("/j29/J34R_model.json", java.util.stream.Stream.concat(java.util.stream.Stream.of("J33_olap"),
                        java.util.stream.Stream.of(adds)).toArray(String[]::new))).trim();
    }

    @Test
    void aFilterOfTheBaseMembersOfTheRootReadsEveryLeafOrgsCell() throws Exception {
        // scope 90: the leaf members below Entity, O1 and RatePreset
        String out = query("{\"dim\":\"Entity\",\"val\":[\"Entity\"],\"scope\":\"90\"}");
        // Each row of datas holds the shown dimension's member, then the value.
        assertEquals("{\"data\":{\"datas\":[[\"O1\",12.5],[\"RatePreset\",7]],\"dimension\":[\"Entity\"]},\"success\":true,\"errorCode\":\"success\"}", out);
        // A filter member missing from the model fails the whole query with a message instead of
        // returning no rows.
        assertEquals("{\"success\":false,\"errorCode\":\"fail\",\"message\":\"dim:Entity val:O9 is not exists.\"}",
                query("{\"dim\":\"Entity\",\"val\":[\"O9\"],\"scope\":\"90\"}"));
    }

    @Test
    void aUserWhoIsNoAdministratorIsRefusedTheOrgsHisPermissionClassHides() throws Exception {
        // j29/J33_noperm: the model's administrators gone, user 1 a role on it; RatePreset in a permission class granting him nothing
        assertEquals("{\"success\":false,\"errorCode\":\"fail\",\"message\":\"Entity:RatePreset don't have read or write permission.\"}",
                query("{\"dim\":\"Entity\",\"val\":[\"Entity\"],\"scope\":\"90\"}", "J33_noperm"));
        // Naming O1 alone leaves out the hidden RatePreset, so the same user is answered with O1's
        // cell.
        assertEquals("{\"data\":{\"datas\":[[\"O1\",12.5]],\"dimension\":[\"Entity\"]},\"success\":true,\"errorCode\":\"success\"}",
                query("{\"dim\":\"Entity\",\"val\":[\"O1\"]}", "J33_noperm"));
    }

    /**
     * Calls the launcher directly to show both Entity and Process; the row names the member
     * Entity_O1, not O1, with process ADJ.
     */
    @Test
    void aFilterOfARelationProcessAlsoReadsEachOrgUnderItsParent() throws Exception {
        // ADJ, a process of the relation pool: O1 (confirmed, j29/J33_status) is read as Entity_O1 too, where its ADJ cell lies
        assertEquals("{\"data\":{\"datas\":[[\"Entity_O1\",\"ADJ\",3]],\"dimension\":[\"Entity\",\"Process\"]},\"success\":true,\"errorCode\":\"success\"}",
                Launcher.run("service", "OlapDataQueryMsService", "queryData", "J34R", "{\"fixDim\":{\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\"},"
                        + "\"filters\":[{\"dim\":\"Entity\",\"val\":[\"O1\"]},{\"dim\":\"Process\",\"val\":[\"ADJ\"]}],\"showDims\":[\"Entity\",\"Process\"]}",
                        J29SectionStore.data("/j29/J34R_model.json", "J33_olap", "J33_status")).trim());
    }
}

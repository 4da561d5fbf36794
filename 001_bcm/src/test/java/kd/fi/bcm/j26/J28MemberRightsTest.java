/*
 * Checks the two rights answers for the Entity dimension of M02. getDimMemberRights lists only
 * members whose right differs from the default, grouped by right code. getUserAllMemberRight gives
 * every member its own right or the default. Both fixtures are reloaded before each test.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J28: the add-in asks the user's rights on a dimension's members (j26/excel-m02.json model M02; j26/rights.json: Entity read-only
 * by default, E3 given read-write, E1 no right).
 */
class J28MemberRightsTest {

    @BeforeEach
    void load() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/excel-m02.json", "../j26/rights.json"));
    }

    @Test
    void membersOutsideTheDefaultRightAreListedByRight() throws Exception {
        // 1 read-write, 3 no right; the default (2 read-only) is left implicit
        assertEquals("{\"Entity\":{1:[202],3:[201]}}", request("getDimMemberRights", "{\"modelId\":3000000000002,\"dimensionNumber\":\"Entity\"}"));
    }

    @Test
    void everyMemberGetsItsOwnRightOrTheDefault() throws Exception {
        // Member 200 has no right of its own and gets the default 2. Members 201 and 202 keep 3
        // and 1, matching the groups in the other test.
        assertEquals("{\"Entity\":{200:2,201:3,202:1}}", request("getUserAllMemberRight", "{\"modelId\":3000000000002,\"dimensionNumber\":\"Entity\"}"));
    }
}

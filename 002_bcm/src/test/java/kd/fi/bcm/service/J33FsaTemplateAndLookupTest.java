/*
 * Asks BCMToFSAMsService what the analysis app reads of model J34V: a template's view, page and
 * area members, the cube's connection details, a scheme's entity lookup, and the entities the user
 * may see. All calls share one merged data set built once in a static field. In each test only the
 * first call passes it, and the later call runs on the store that call loaded.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J33: what the analysis app reads of a model through BCMToFSAMsService: a template's dimensions, the cube's connection, lookups. */
class J33FsaTemplateAndLookupTest {

    /**
     * Merged from three data sets when the class loads.
     */
    private static final String DATA = J29Store.merged(null, "J34_invsheet", "J33_members", "j29/J33_template");

    @Test
    void aTemplatesViewPageAndAreaMembersAndTheCubesConnectionAreAnswered() {
        // view Year FY2024; page G1 with all its members below (O2 not confirmed); area A1:B3 rows O1, G1 by Entity, column M_M01
        assertEquals("{\"v\":[3480000000301,\"TF1\",\"FSA sheet\",{\"Year\":3480000000131},{\"Entity\":[3480000000102,3480000000101]},"
                + "[{\"v\":[\"A1:B3\",{\"Period\":[3480000000141]},{\"Entity\":[3480000000101,3480000000102]}]}]]}",
                Launcher.run("service", "BCMToFSAMsService", "loadDimMemberFromTemplate", "3480000000301", DATA).trim());
        // the cube of the model's data source
        assertEquals("{\"connectSerial\":\"provider=kingdee.olap.Shrek;initialcatalog=J34V;isForTest=false;language=zh;datasource=olap://local\","
                + "\"password\":\"p\",\"username\":\"u\"}", Launcher.run("service", "BCMToFSAMsService", "getOlapConnectionInformation", "J34V", "olap://x").trim());
    }

    @Test
    void theEntityLookupOfASchemeAndTheEntitiesTheUserMaySeeAreAnswered() {
        // each confirmed entity of scheme 3480000000191 by number: its id, parent and change type from its effective month; Year as a common dimension
        assertEquals("{\"v\":[\"[{\\\"G1\\\":[[{\\\"202401\\\":[\\\"3480000000102\\\",\\\"3480000000100\\\",\\\"BD001\\\"]},\\\"Group 1\\\"]],"
                + "\\\"O1\\\":[[{\\\"202401\\\":[\\\"3480000000101\\\",\\\"3480000000102\\\",\\\"BD001\\\"]},\\\"Org 1\\\"]]},{}]\",\"[5,0]\"]}",
                Launcher.run("service", "BCMToFSAMsService", "loadModuleOlapDimensionLookupMetaInfo", "3480000000001", "3480000000191", "[\"Entity\"]",
                        "[\"Year\"]", "{}", DATA).trim());
        // With no data argument, this reads the store loaded by the lookup above; both O1 and G1
        // are visible to the user here.
        assertEquals("{\"O1\":\"Org 1\",\"G1\":\"Group 1\"}",
                Launcher.run("service", "BCMToFSAMsService", "loadCurrentUserVisiableEntities", "3480000000001", "3480000000011").trim());
    }
}

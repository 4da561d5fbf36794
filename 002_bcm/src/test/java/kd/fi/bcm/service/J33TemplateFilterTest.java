/*
 * Checks loadTemplates and loadTemplateCatalogs with the analysis app's filters, given as a list
 * of filter types and a parallel list of value lists. The cases pair type 2 with orgs the
 * templates are distributed to, type 3 with a page dimension, and type 1 with a page member range.
 * The first call in each test loads the data, and the rest reuse that store.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J33: BCMToFSAMsService.loadTemplates with the financial analysis app's template filters (J33DataAccessTest's model, j29/J33_fsa). */
class J33TemplateFilterTest {

    @Test
    void theDistributionFilterKeepsTheTemplatesDistributedToTheAskedOrgs() {
        // T1 (v2) distributed to O1, T3 to O2; T4 of catalog C2 to O1 (j29/J33_dispense)
        String data = J31ServiceRulesTest.dataWith("j29", "J33_fsa", "j29/J33_dispense");
        // Filter type 2 with org 3310000000101 leaves only T1 v2 in catalog 3310000000032.
        assertEquals("[\"{\\\"v\\\":[3310000000042,\\\"T1\\\",\\\"Balance sheet v2\\\",null,null,null]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadTemplates", "3310000000001", "[3310000000032]", "[2]", "[[3310000000101]]", data).trim());
        // Org 3310000000102 gets T3 instead.
        assertEquals("[\"{\\\"v\\\":[3310000000044,\\\"T3\\\",\\\"Income statement\\\",null,null,null]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadTemplates", "3310000000001", "[3310000000032]", "[2]", "[[3310000000102]]").trim());
        // the catalogs holding O2's templates, with their parents: C1 and the root, not C2 (T4, O1's only)
        assertEquals("[\"{\\\"v\\\":[3310000000032,\\\"C1\\\",\\\"Reports\\\",3310000000031]}\",\"{\\\"v\\\":[3310000000031,\\\"R\\\",\\\"Root\\\",0]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadTemplateCatalogs", "3310000000001", "[2]", "[[3310000000102]]").trim());
    }

    @Test
    void thePageFiltersKeepTheTemplatesOfAPageDimensionAndOfAPageMemberRange() {
        // T3's page: Entity, all below the root (j29/J33_dispense); T1 v2 has no page dimension
        String t3 = "[\"{\\\"v\\\":[3310000000044,\\\"T3\\\",\\\"Income statement\\\",null,null,null]}\"]";
        // Type 3 with dimension 3310000000011 keeps T3, the only template here with a page
        // dimension.
        assertEquals(t3, Launcher.run("service", "BCMToFSAMsService", "loadTemplates", "3310000000001", "[3310000000032]", "[3]", "[[3310000000011]]",
                J31ServiceRulesTest.dataWith("j29", "J33_fsa", "j29/J33_dispense")).trim());
        // O2 lies in T3's page range, the root itself does not
        assertEquals(t3, Launcher.run("service", "BCMToFSAMsService", "loadTemplates", "3310000000001", "[3310000000032]", "[1]",
                "[[3310000000011,3310000000102]]").trim());
        // Each range value lists the dimension id first and the member second. The root
        // 3310000000100 is not in T3's range, so the answer is empty.
        assertEquals("[]", Launcher.run("service", "BCMToFSAMsService", "loadTemplates", "3310000000001", "[3310000000032]", "[1]",
                "[[3310000000011,3310000000100]]").trim());
    }

    @Test
    void theCatalogsOfTheAskedOrgsTemplatesAreListedOnceEachWithTheirParents() {
        // j29/J33_subcatalog: O1's T4 lies in C3, a catalog below C1, which holds O1's T1 v2
        String data = J31ServiceRulesTest.dataWith("j29", "J33_fsa", "j29/J33_dispense", "j29/J33_subcatalog");
        // C1 is listed once even though it is both a holder of T1 v2 and C3's parent. The order is
        // C1, C3, then the root.
        assertEquals("[\"{\\\"v\\\":[3310000000032,\\\"C1\\\",\\\"Reports\\\",3310000000031]}\",\"{\\\"v\\\":[3310000000035,\\\"C3\\\",\\\"Sub notes\\\",3310000000032]}\","
                + "\"{\\\"v\\\":[3310000000031,\\\"R\\\",\\\"Root\\\",0]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadTemplateCatalogs", "3310000000001", "[2]", "[[3310000000101]]", data).trim());
    }
}

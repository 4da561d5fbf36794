/*
 * Checks that building company O1's integration scheme for location L1 leaves the same records
 * whether the scheme task or the build service does the work. Each test first calls data(), which
 * adds the J36_scheme records to a fresh J29_model data file and returns the data argument for the
 * launcher. It then runs the task or the service. assertSchemeBuilt then reads the log, the entity
 * assignment, the one-to-one org map and the group map row. Each of these must name the scheme
 * SFM_L_O1_L1.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J36 SchemeAutoTask (and J31 BuildIntegrationSchemeMsService, which runs its mapping): a company's integration scheme built
 * from its mapping records (j29/J36_scheme.json on J29_model: O1's report rule and bcm_dsmapping row L1 1001 -> A1, the
 * model's integration parameters, middle table and scheme group).
 */
class J36SchemeAutoTest {

    private static String data() {
        String data = J29Store.data("j29", "J29_model");
        // The data argument has the form "data:<path>". Removing the prefix gives the file that
        // the records are merged into.
        Path file = Paths.get(data.substring("data:".length()));
        // The records are written before the data argument is returned, so the launched task or
        // service reads the file with them already included.
        J29Store.write(file, J29Store.withRecords(file, "j29/J36_scheme"));
        return data;
    }

    /** The built scheme SFM_L_O1_L1: its log, its assignment, the org's one-to-one map and its combination row. */
    private static void assertSchemeBuilt() {
        // Joining every log row with ";" makes any second log row fail the check. The single row
        // must show flag 1 and deal 0.
        assertEquals("SFM_L_O1_L1 1 0", QueryServiceHelper.query("bcm_isdimmap_autolog", "schemenumber,flag,deal", null).stream()
                .map(d -> d.getString("schemenumber") + " " + d.getString("flag") + " " + d.getString("deal")).collect(Collectors.joining(";")));
        // Every later query is filtered by this scheme id rather than by the scheme number.
        long scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "SFM_L_O1_L1").toArray()).getLong("id");
        assertEquals(2900000000101L, QueryServiceHelper.queryOne("bcm_isschemeassignentity", "entity", new QFilter("scheme", "=", scheme).toArray())
                .getLong("entity"));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembnumber,targmembid", new QFilter("schemeid", "=", scheme).toArray());
        assertEquals("O1 2900000000101", org.getString("srcmembnumber") + " " + org.getLong("targmembid"));
        // load is used here rather than query because the group map's entry collections are
        // needed. Only the first source entry and the first target entry are compared.
        DynamicObject group = BusinessDataServiceHelper.load("bcm_isgroupmap", "isgroupsrcmapentry.srcmembnumber,isgrouptargmapentry.tarmembnumber",
                new QFilter("schemeid", "=", scheme).toArray())[0];
        assertEquals("1001 A1", group.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber") + " "
                + group.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    @Test
    void theSchemeTaskBuildsACompanysSchemeFromItsMappingRecords() {
        // Each task parameter is passed as a key=value string, and list and text values are
        // written as JSON. The data argument from data() always comes last.
        String out = Launcher.run("task", "kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask", "companyCodeList=[\"O1\"]",
                "locationNameList=[\"L1\"]", "modelID=2900000000001", "catalogID=2900000000503", "type=\"LG\"", "uid=\"1\"", "yearNum=\"FY2024\"",
                "periodNum=\"M_M01\"", "yearName=\"2024\"", "periodName=\"01\"", data());
        // The task's whole output is passed as the failure message, so a refusal shows what the
        // task reported.
        assertTrue(out.contains("customdata: {success=true}"), out);
        assertSchemeBuilt();
    }

    @Test
    void j31TheBuildServiceBuildsTheSameSchemeThroughTheTasksMapping() {
        // The service finds the model by its show number J29M, not by id, and builds from the same
        // company, location and period as the task.
        Launcher.run("service", "BuildIntegrationSchemeMsService", "build", "{\"modelShowNumber\":\"J29M\",\"locationName\":\"L1\",\"companyCode\":\"O1\","
                + "\"yearNum\":\"FY2024\",\"periodNum\":\"M_M01\",\"yearName\":\"2024\",\"periodName\":\"01\"}", data());
        assertSchemeBuilt();
    }
}

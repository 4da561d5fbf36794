/*
 * Runs each migration-style upgrade service through the launcher the way the host calls it after
 * its upgrade SQL file, each test against its own fixture in the j29 data folder, then reads the
 * migrated tables back with QueryServiceHelper. Every test goes through the shared upgrade helper,
 * which stops the test when the host's reply lacks a success flag, and only then queries. Results
 * are flattened into sorted strings, with long ids cut to their last three digits, so one
 * assertEquals compares a whole table whatever order the query returns.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: the large migrations and the joined-SQL upgrades, each run by name as the host runs its upgrade services (data j29/). */
class J35UpgradeMigrationsTest {

    /**
     * Calls the named service's afterExecuteSqlWithResult with version "1.0", "1", app "bcm" and
     * the SQL file name, the last argument pointing the launcher at the fixture; the reply is
     * passed to assertTrue as its message, so a failed upgrade shows the host's answer.
     */
    private static void upgrade(String service, String data) {
        String out = Launcher.run("service", service, "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", J29Store.data("j29", data));
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void sheetTemplateUpgradeGivesEachModelsEquityGroupsAnExtensionModelAndRepointsItsEliminationTemplates() {
        upgrade("InvSheetTemplateUpgradeService", "J35_sheet");
        // J35S's two equity groups get a model each (J35T had one); INVEST's model takes its level-3 members in their order
        java.util.Map<Long, Long> model = QueryServiceHelper.query("bcm_extendsmodel", "id,modelid,extendsgroup", null).stream()
                .collect(Collectors.toMap(d -> d.getLong("extendsgroup") % 1000, d -> d.getLong("id")));
        // Collectors.toMap above throws on a repeated key, so two models whose groups share their
        // last three digits would fail before this line; the TreeSet orders the keys numerically,
        // giving 101, 102, 104.
        assertEquals("[101, 102, 104]", new java.util.TreeSet<>(model.keySet()).toString());
        // Each field row becomes "seq extfield%1000", and the strings are sorted as text, so "0
        // 112" comes before "1 111"; the filter keeps only the extension model built for group
        // 101.
        assertEquals("[0 112, 1 111]", QueryServiceHelper.query("bcm_extmodelfield", "extfield,seq", new kd.bos.orm.query.QFilter("extmodelid", "=", model.get(101L))
                .toArray()).stream().map(d -> d.getInt("seq") + " " + d.getLong("extfield") % 1000).sorted().collect(Collectors.toList()).toString());
        // T1 (elimination, EQ2) and T2 (an elimination subcatalog, none) to their groups' models; T3 (inner trade) and T4 (J35T) kept
        assertEquals("[T1 " + model.get(102L) + ", T2 " + model.get(101L) + ", T3 0, T4 0]", QueryServiceHelper.query("bcm_papertemplate", "number,extdimid", null)
                .stream().map(d -> d.getString("number") + " " + d.getLong("extdimid")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void structureUpgradeDeletesTheMergeStructureRowsFallingInAnOrgsChangeWindow() {
        upgrade("InvStructureUpgradeService", "J35_struct");
        // A (new from 2021-04-15): its March row under P goes, June stays; B (changed 2021-06-01..09-30): July goes, June (the start) stays;
        // A under Q has no window; the rate entity R and the memberless A, of no records, are left out of the orgs
        assertEquals("[602, 603, 605]", QueryServiceHelper.query("bcm_mergestructinfo", "id", null).stream().map(d -> String.valueOf(d.getLong("id") % 1000))
                .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void relationTypeUpgradeBuildsEachModelsRelationAndChangeTypesAsBaseDataAndLinksItsTemplates() {
        upgrade("InvRelationTypeCombo2BaseDataUpgradeService", "J35_relatype");
        // Keying by number makes toMap throw if model 3590000000001 has two rows of one number, so
        // uniqueness is checked along the way.
        java.util.Map<String, kd.bos.dataentity.entity.DynamicObject> m1 = QueryServiceHelper.query("bcm_invrelatype", "id,number,name,status,modelid,categorized,seq",
                new kd.bos.orm.query.QFilter("modelid", "=", 3590000000001L).toArray()).stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d));
        // the relations by the model's setting (C1 by its own definition), their sequence swapped in pairs; its own and the shared change types
        assertEquals("[1 0 2, 2 1 1, 3 1 3, 4 0 5, 5 0 4, 6 1 6 My C1, 7 0 7]", java.util.stream.Stream.of("1", "2", "3", "4", "5", "6", "7").map(m1::get)
                .map(d -> d.getString("number") + " " + d.getString("status") + " " + d.getInt("seq") + ("6".equals(d.getString("number")) ? " " + d.getString("name") : ""))
                .collect(Collectors.toList()).toString());
        // The three BD rows must all be categorized "1", and 42 is the count of every
        // bcm_invrelatype row the model holds after the upgrade.
        assertEquals("1 1 1 42", m1.get("BD100").getString("categorized") + " " + m1.get("BD001").getString("categorized") + " " + m1.get("BD999").getString("categorized")
                + " " + m1.size());
        // T1 and its sheet rows to the model's direct relation, T2 to C2; J35T, upgraded before, keeps its own
        assertEquals("[731 " + m1.get("2").getLong("id") + ", 732 " + m1.get("7").getLong("id") + "] [741 " + m1.get("2").getLong("id") + ", 742 3590000000711] 1",
                QueryServiceHelper.query("bcm_papertemplate_rlt", "id,basedataid", null).stream().map(d -> d.getLong("id") % 1000 + " " + d.getLong("basedataid"))
                .sorted().collect(Collectors.toList()) + " " + QueryServiceHelper.query("bcm_invsheetentry", "id,relationtypeid", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("relationtypeid")).sorted().collect(Collectors.toList()) + " "
                + QueryServiceHelper.query("bcm_invrelatype", "id", new kd.bos.orm.query.QFilter("modelid", "=", 3590000000002L).toArray()).size());
    }

    @Test
    void olapOrgUpgradeGivesEachDefaultCurrencyAdjustmentRowItsOperatingOrgAndMergeNode() {
        // In "533  0" the double space is an empty olaporg and the 0 is a missing merge node, the
        // row of the other currency that the service leaves alone.
        upgrade("RptOlapOrgUpgradeService", "J35_joins");
        // a related process (ADJ) takes the head's merge node's child on the row's path, another (IRpt) the row's own org; a row of no
        // merge node takes the head's; the other currency's row is left
        assertEquals("[531 H_A 501, 532 B 502, 533  0]", QueryServiceHelper.query("bcm_rptadjustdata", "id,olaporg,mergeid", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getString("olaporg") + " " + d.getLong("mergeid") % 1000).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void accountOffsetUpgradeGivesEachCopiedAccountTheOffsetPartOfItsSource() {
        upgrade("AccountOffsetUpgradeService", "J35_joins");
        // All three copied accounts must end with accountpart 11, taken from their source
        // accounts.
        assertEquals("[541 11, 542 11, 543 11]", QueryServiceHelper.query("bcm_structofaccount", "id,accountpart", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("accountpart")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void paperTemplateUpgradeGivesEveryVersionOfAGroupTheCatalogOfItsLatest() {
        upgrade("PaperTemplateUpgradeService", "J35_joins");
        // After cutting the ids, P2 and P3 share catalog 902 and P4 and P5 share 904, the catalog
        // of each group's latest version.
        assertEquals("[P1 901, P2 902, P3 902, P4 904, P5 904]", QueryServiceHelper.query("bcm_papertemplate", "number,templatecatalog", null).stream()
                .map(d -> d.getString("number") + " " + d.getLong("templatecatalog") % 1000).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void templateScenarioUpgradeGivesEachPaperTemplateGroupWithoutOneAScenarioRowOfItsCatalogsType() {
        // Each row prints as "groupid%1000 scenarioid type"; type is read as a string, so the rows
        // are sorted and compared as text.
        upgrade("TemplateScenarioUpgradeService", "J35_joins");
        // P1 grouped under itself; the group of P2 (a catalog of no type) and P3 (inner trade) one row; P4's group had one; P5 (adjustment)
        assertEquals("[801 41 1, 809 41 2, 810 42 3, 811 43 3]", QueryServiceHelper.query("bcm_tmplscenario", "groupid,scenarioid,type", null).stream()
                .map(d -> d.getLong("groupid") % 1000 + " " + d.getLong("scenarioid") + " " + d.getString("type")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void relationTypeUpgradeRenumbersAModelsOwnChangeTypeOfASharedNumberAndItsOrgsRecords() {
        // The renumber fixture reuses the relation type service with other data, and one string
        // checks the model's change types, the org's business record and the shared BD99 numbers
        // of modelid 0.
        upgrade("InvRelationTypeCombo2BaseDataUpgradeService", "J35_renumber");
        // J35S's own BD998 (its highest BD number: taken as 1000) becomes BD1001, as does its org's change record; BD998 is then the shared one
        assertEquals("[BD020, BD1001] BD1001 [BD998, BD999]", QueryServiceHelper.query("bcm_invchangetype", "number",
                new kd.bos.orm.query.QFilter("modelid", "=", 3590000000001L).toArray()).stream().map(d -> d.getString("number")).sorted().collect(Collectors.toList())
                + " " + QueryServiceHelper.queryOne("bcm_entitybizrecord", "changetype", null).getString("changetype") + " "
                + QueryServiceHelper.query("bcm_invchangetype", "number", new kd.bos.orm.query.QFilter("modelid", "=", 0L).and("number", "like", "BD99%").toArray())
                .stream().map(d -> d.getString("number")).sorted().collect(Collectors.toList()));
    }

    @Test
    void sheetTemplateProcessUpgradeGivesEachEliminationTemplateWithoutAProcessItsModelsEliminationProcess() {
        // processid % 1000 gives 0 for templates still without a process, as for P2, P3 and P5.
        upgrade("InvSheetTemplateProcessUpgradeService", "J35_joins");
        // P1 (elimination catalog) takes J35S's leaf EJE (not J35T's); the other catalogs' templates and P4, of a process, keep theirs
        assertEquals("[P1 513, P2 0, P3 0, P4 512, P5 0]", QueryServiceHelper.query("bcm_papertemplate", "number,processid", null).stream()
                .map(d -> d.getString("number") + " " + d.getLong("processid") % 1000).sorted().collect(Collectors.toList()).toString());
    }
}

package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: the kinds of upgrade work, each run as the host runs its upgrade services (before or after its upgrade SQL file). */
class J35UpgradeKindsR6Test {

    private static void upgrade(String service, String when, String... data) {
        String out = Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of("service", service, when + "ExecuteSqlWithResult", "1.0", "1",
                "bcm", "bcm_upgrade.sql"), java.util.Arrays.stream(data)).toArray(String[]::new));
        assertTrue(out.contains("\"success\":true"), out);
    }

    private static List<String> settings(long model) {
        return QueryServiceHelper.query("bcm_configsetting", "number,config", new QFilter("model", "=", model).toArray()).stream()
                .map(d -> d.getString("number") + "=" + d.getString("config")).sorted().collect(Collectors.toList());
    }

    @Test
    void configUpgradeAddsEachConsolidationModelsMissingSettingsOnceAndKeepsThoseSet() {
        upgrade("ConfigUpgradeService", "before", J29Store.data("j29", "J35_kinds"));
        List<String> model = settings(3500000000001L);
        // the model's own settings at their defaults, CM010 as the model had it; the global ones under model 0
        assertTrue(model.contains("CM010=1") && model.contains("CM011=0") && !model.contains("P001=0"), model.toString());
        assertTrue(settings(0L).contains("P001=0"), settings(0L).toString());
        int count = model.size();
        upgrade("ConfigUpgradeService", "before");
        assertEquals(count, settings(3500000000001L).size());
    }

    @Test
    void sqlUpgradeCopiesTheEquityScalesOfTheRelationTypesItNames() {
        upgrade("InvEquvScaleUpgradeService", "before", J29Store.data("j29", "J35_kinds"));
        // type 2: confirmed scale takes the equity scale; types 4 and 5: equity scale takes the minimum; others untouched
        assertEquals("[2 0.6 0.6, 4 0.2 0, 1 0.8 0.8, 3 0.3 0.5]", QueryServiceHelper.query("bcm_invrelation", "invrelatype,equvscale,confirmscale", null)
                .stream().map(d -> d.getString("invrelatype") + " " + d.getBigDecimal("equvscale").stripTrailingZeros().toPlainString() + " "
                        + d.getBigDecimal("confirmscale").stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString());
    }

    @Test
    void recordUpgradeMarksTheRelationsWhoseConfirmedScaleDiffersFromTheEquityScale() {
        upgrade("InvrelationUpgradeService", "after", J29Store.data("j29", "J35_kinds"));
        assertEquals("[1 false, 2 false, 3 true, 4 false]", QueryServiceHelper.query("bcm_invrelation", "invrelatype,ismodified", null).stream()
                .map(d -> d.getString("invrelatype") + " " + d.getBoolean("ismodified")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void anUpgradeOfTheHostsListAddsTheProcessSystemMemberToEachConsolidationModelOnce() {
        // BPNoneUpgradeService is not served by name: the host builds it from its upgrade list and calls it after the SQL file
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J29Store.data("j29", "J35_kinds"));
        for (int run = 0; run < 2; run++) {
            assertTrue(new kd.fi.bcm.business.upgrade.BPNoneUpgradeService().afterExecuteSqlWithResult("1.0", "1", "bcm", "bcm_upgrade.sql").isSuccess());
        }
        List<kd.bos.dataentity.entity.DynamicObject> nodes = QueryServiceHelper.query("bcm_processmembertree",
                "longnumber,parent,dimension,level,dseq,member.number", new QFilter("number", "=", "BPNone").toArray());
        assertEquals(1, nodes.size());
        assertEquals("Process.BPNone 3500000000031 3500000000012 2 4 BPNone", nodes.get(0).getString("longnumber") + " " + nodes.get(0).getLong("parent")
                + " " + nodes.get(0).getLong("dimension") + " " + nodes.get(0).getInt("level") + " " + nodes.get(0).getInt("dseq") + " "
                + nodes.get(0).getString("member.number"));
    }

    @Test
    void modelAdminUpgradeGivesEachAdminGroupTheAdminRoleOnItsModelOncePerUpgradeFile() {
        // J35M's admins: user 1 (assigned through the host's role service) and user group 3500000000902
        upgrade("ModelAdminPermDir2RoleUpgradeService", "after", J29Store.data("j29", "J35_kinds"));
        upgrade("ModelAdminPermDir2RoleUpgradeService", "after");
        assertEquals("[DIM_BCM_MODEL 3500000000001 3500000000902 3=NR/T2I93RU 0]", QueryServiceHelper.query("perm_usrgrprole",
                "dimtype,dimid,usrgrpid,role,includesub", null).stream().map(d -> String.join(" ", d.getString("dimtype"), d.getString("dimid"),
                d.getString("usrgrpid"), d.getString("role"), d.getString("includesub"))).collect(Collectors.toList()).toString());
        // its run is recorded under its type and upgrade file; a later upgrade file runs it again
        assertEquals("base_perm_table bcm_upgrade.sql ModelAdminPermDir2RoleUpgradeService", QueryServiceHelper.query("bcm_upgraderecord",
                "upgradetype,upgradename,upgradeclass", null).stream().map(d -> String.join(" ", d.getString("upgradetype"), d.getString("upgradename"),
                d.getString("upgradeclass"))).collect(Collectors.joining(";")));
        Launcher.run("service", "ModelAdminPermDir2RoleUpgradeService", "afterExecuteSqlWithResult", "1.0", "2", "bcm", "bcm_upgrade_2.sql");
        assertEquals(2, QueryServiceHelper.query("perm_usrgrprole", "id", null).size());
    }

    @Test
    void ruleCatalogUpgradeBuildsEachModelsCatalogTreeByScenarioOnceAndFilesItsRules() {
        String data = J29Store.data("j29", "J35_kinds");
        upgrade("BizRuleCatalogUpgradeService", "after", data);
        upgrade("BizRuleCatalogUpgradeService", "after");
        // root, admin, then one catalog per level-2 scenario in their order
        assertEquals("[root 1 0, root!admin 2 0, root!MRpt 2 1, root!BRpt 2 2]", QueryServiceHelper.query("bcm_bizrulescatalog", "longnumber,level,kseq",
                new QFilter("model", "=", 3500000000001L).toArray(), "level,kseq").stream().map(d -> d.getString("longnumber") + " "
                + d.getInt("level") + " " + d.getInt("kseq")).collect(Collectors.toList()).toString());
        // R1, of no scenario, is filed under the first scenario's catalog
        long mrpt = QueryServiceHelper.queryOne("bcm_bizrulescatalog", "id", new QFilter("number", "=", "MRpt").toArray()).getLong("id");
        assertEquals(mrpt, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3500000000051L, "bcm_bizruleentity")
                .getDynamicObjectCollection("scatalog").get(0).getLong("fbasedataid_id"));
    }

    private static String perms(String table, String roleOrNull) {
        return QueryServiceHelper.query(table, "id,entitytypeid,permitemid" + (roleOrNull == null ? "" : ",roleid"),
                roleOrNull == null ? null : new QFilter("roleid", "=", roleOrNull).toArray()).stream()
                .map(d -> (roleOrNull == null ? d.getString("id") + " " : "") + d.getString("entitytypeid") + " " + d.getString("permitemid"))
                .sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void permissionUpgradeCopiesTheOldItemsGrantsOfUsersAndRolesToTheNewItem() {
        // user detail row and role R9's row granting 4715a0df000000ac on bcm_report_list (j29/J35_perm.json)
        upgrade("PeriodSettingSearchUpgradeService", "after", J29Store.data("j29", "J35_perm"));
        // each keeps its grant and gets a copy under the same header for 47150e89000000ac on bcm_periodsetting
        assertEquals("[3500000000601 bcm_periodsetting 47150e89000000ac, 3500000000601 bcm_report_list 4715a0df000000ac]", perms("perm_userpermdetail", null));
        assertEquals("[bcm_periodsetting 47150e89000000ac, bcm_report_list 4715a0df000000ac]", perms("perm_rolepermdetial", "R9"));
    }

    @Test
    void adminRoleUpgradeGivesTheAdminRoleExactlyTheItemsOfThePermissionList() {
        // the consolidation admin role holds one listed and one unlisted item
        upgrade("ModelPermUpgradeService1", "after", J29Store.data("j29", "J35_perm"));
        // the unlisted bcm_oldlist item removed, the list's items added (perm/permitemlist.csv); the report admin role gets the same additions
        String listed = "[bcm_analyticssolutiondata 1G2FW/G3YIL8, bcm_analyticssolutiondata 47150e89000000ac, bcm_analyticssolutiondata 4715a0df000000ac, "
                + "bcm_dimensionmembertree 4715a0df000000ac, bcm_linkagemappinglist 4715a0df000000ac, bcm_papertemplatelist 4715a0df000000ac]";
        assertEquals(listed, perms("perm_rolepermdetial", "3=NR/T2I93RU"));
        assertEquals(listed.replace(", bcm_papertemplatelist 4715a0df000000ac", ""), perms("perm_rolepermdetial", "3ACVTHN6T4DQ"));
    }
}

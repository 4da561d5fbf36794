/*
 * Exercises many upgrade services one at a time and checks what each writes to the store. Most are
 * started by name through the launcher at the before-SQL or after-SQL entry point. Services that
 * the host builds from its upgrade list are instead constructed directly, after a launcher call
 * has loaded the data. Several tests run a step a second time with no data, to show that a rerun
 * adds nothing. Ids are often cut with a modulo and sorted, so the expected strings stay short and
 * do not depend on row order.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J35: the kinds of upgrade work, each run as the host runs its upgrade services (before or after its upgrade SQL file).
 * <p>
 * J35: more kinds of upgrade work, each run as the host runs its upgrade services (after its SQL file unless said; data j29/J35_morekinds.json).
 */
class J35UpgradeKindsTest {

    /**
     * when is "before" or "after" and selects beforeExecuteSqlWithResult or
     * afterExecuteSqlWithResult. With no data arguments, the step runs on the store the previous
     * call left.
     */
    private static void upgrade(String service, String when, String... data) {
        String out = Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of("service", service, when + "ExecuteSqlWithResult", "1.0", "1",
                "bcm", "bcm_upgrade.sql"), java.util.Arrays.stream(data)).toArray(String[]::new));
        // Only the text "success":true is looked for, and the full output is the failure message.
        assertTrue(out.contains("\"success\":true"), out);
    }

    /**
     * Lists a model's settings as number=config, sorted, for containment checks and counts.
     */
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
        // The count after the first run is the baseline for a rerun without data, which has to add
        // no setting.
        int count = model.size();
        upgrade("ConfigUpgradeService", "before");
        assertEquals(count, settings(3500000000001L).size());
    }

    @Test
    void sqlUpgradeCopiesTheEquityScalesOfTheRelationTypesItNames() {
        // Runs at the before-SQL point, unlike the record upgrade below.
        upgrade("InvEquvScaleUpgradeService", "before", J29Store.data("j29", "J35_kinds"));
        // type 2: confirmed scale takes the equity scale; types 4 and 5: equity scale takes the minimum; others untouched
        assertEquals("[2 0.6 0.6, 4 0.2 0, 1 0.8 0.8, 3 0.3 0.5]", QueryServiceHelper.query("bcm_invrelation", "invrelatype,equvscale,confirmscale", null)
                .stream().map(d -> d.getString("invrelatype") + " " + d.getBigDecimal("equvscale").stripTrailingZeros().toPlainString() + " "
                        + d.getBigDecimal("confirmscale").stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString());
    }

    @Test
    void recordUpgradeMarksTheRelationsWhoseConfirmedScaleDiffersFromTheEquityScale() {
        // The same J35_kinds data as the scale test, run after the SQL file.
        upgrade("InvrelationUpgradeService", "after", J29Store.data("j29", "J35_kinds"));
        // Sorted by relation type. Only type 3 comes out modified.
        assertEquals("[1 false, 2 false, 3 true, 4 false]", QueryServiceHelper.query("bcm_invrelation", "invrelatype,ismodified", null).stream()
                .map(d -> d.getString("invrelatype") + " " + d.getBoolean("ismodified")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void anUpgradeOfTheHostsListAddsTheProcessSystemMemberToEachConsolidationModelOnce() {
        // BPNoneUpgradeService is not served by name: the host builds it from its upgrade list and calls it after the SQL file
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J29Store.data("j29", "J35_kinds"));
        // Two runs in one test. A single BPNone node afterwards shows that the second run adds
        // nothing.
        for (int run = 0; run < 2; run++) {
            assertTrue(new kd.fi.bcm.business.upgrade.BPNoneUpgradeService().afterExecuteSqlWithResult("1.0", "1", "bcm", "bcm_upgrade.sql").isSuccess());
        }
        List<kd.bos.dataentity.entity.DynamicObject> nodes = QueryServiceHelper.query("bcm_processmembertree",
                "longnumber,parent,dimension,level,dseq,member.number", new QFilter("number", "=", "BPNone").toArray());
        assertEquals(1, nodes.size());
        // Parent, dimension, level 2 and sequence 4 are read from the single node, together with
        // its member's number through member.number.
        assertEquals("Process.BPNone 3500000000031 3500000000012 2 4 BPNone", nodes.get(0).getString("longnumber") + " " + nodes.get(0).getLong("parent")
                + " " + nodes.get(0).getLong("dimension") + " " + nodes.get(0).getInt("level") + " " + nodes.get(0).getInt("dseq") + " "
                + nodes.get(0).getString("member.number"));
    }

    @Test
    void modelAdminUpgradeGivesEachAdminGroupTheAdminRoleOnItsModelOncePerUpgradeFile() {
        // J35M's admins: user 1 (assigned through the host's role service) and user group 3500000000902
        upgrade("ModelAdminPermDir2RoleUpgradeService", "after", J29Store.data("j29", "J35_kinds"));
        // Same version and upgrade file as the first run, so no role row is added.
        upgrade("ModelAdminPermDir2RoleUpgradeService", "after");
        // Only the user group's assignment lands in perm_usrgrprole, as one row with includesub 0.
        assertEquals("[DIM_BCM_MODEL 3500000000001 3500000000902 3=NR/T2I93RU 0]", QueryServiceHelper.query("perm_usrgrprole",
                "dimtype,dimid,usrgrpid,role,includesub", null).stream().map(d -> String.join(" ", d.getString("dimtype"), d.getString("dimid"),
                d.getString("usrgrpid"), d.getString("role"), d.getString("includesub"))).collect(Collectors.toList()).toString());
        // its run is recorded under its type and upgrade file; a later upgrade file runs it again
        assertEquals("base_perm_table bcm_upgrade.sql ModelAdminPermDir2RoleUpgradeService", QueryServiceHelper.query("bcm_upgraderecord",
                "upgradetype,upgradename,upgradeclass", null).stream().map(d -> String.join(" ", d.getString("upgradetype"), d.getString("upgradename"),
                d.getString("upgradeclass"))).collect(Collectors.joining(";")));
        // Sequence 2 and bcm_upgrade_2.sql form a new record key, so the step runs again and a
        // second role row appears.
        Launcher.run("service", "ModelAdminPermDir2RoleUpgradeService", "afterExecuteSqlWithResult", "1.0", "2", "bcm", "bcm_upgrade_2.sql");
        assertEquals(2, QueryServiceHelper.query("perm_usrgrprole", "id", null).size());
    }

    @Test
    void ruleCatalogUpgradeBuildsEachModelsCatalogTreeByScenarioOnceAndFilesItsRules() {
        // Kept in a local so that only the first run loads the data. The second run passes none.
        String data = J29Store.data("j29", "J35_kinds");
        upgrade("BizRuleCatalogUpgradeService", "after", data);
        upgrade("BizRuleCatalogUpgradeService", "after");
        // root, admin, then one catalog per level-2 scenario in their order
        assertEquals("[root 1 0, root!admin 2 0, root!MRpt 2 1, root!BRpt 2 2]", QueryServiceHelper.query("bcm_bizrulescatalog", "longnumber,level,kseq",
                new QFilter("model", "=", 3500000000001L).toArray(), "level,kseq").stream().map(d -> d.getString("longnumber") + " "
                + d.getInt("level") + " " + d.getInt("kseq")).collect(Collectors.toList()).toString());
        // R1, of no scenario, is filed under the first scenario's catalog
        long mrpt = QueryServiceHelper.queryOne("bcm_bizrulescatalog", "id", new QFilter("number", "=", "MRpt").toArray()).getLong("id");
        // The rule is loaded in full because its catalog sits in the scatalog collection. The
        // first entry's fbasedataid_id has to equal the MRpt catalog id.
        assertEquals(mrpt, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3500000000051L, "bcm_bizruleentity")
                .getDynamicObjectCollection("scatalog").get(0).getLong("fbasedataid_id"));
    }

    /**
     * With a role, rows are filtered on roleid and ids are left out. Without one, every row is
     * listed with its id in front. The entries are sorted either way.
     */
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
        // R9's row gets the same copy, and its original grant stays.
        assertEquals("[bcm_periodsetting 47150e89000000ac, bcm_report_list 4715a0df000000ac]", perms("perm_rolepermdetial", "R9"));
    }

    @Test
    void adminRoleUpgradeGivesTheAdminRoleExactlyTheItemsOfThePermissionList() {
        // the consolidation admin role holds one listed and one unlisted item
        upgrade("ModelPermUpgradeService1", "after", J29Store.data("j29", "J35_perm"));
        // the unlisted bcm_oldlist item removed, the list's items added (perm/permitemlist.csv); the report admin role gets the same additions
        String listed = "[bcm_analyticssolutiondata 1G2FW/G3YIL8, bcm_analyticssolutiondata 47150e89000000ac, bcm_analyticssolutiondata 4715a0df000000ac, "
                + "bcm_dimensionmembertree 4715a0df000000ac, bcm_linkagemappinglist 4715a0df000000ac, bcm_papertemplatelist 4715a0df000000ac]";
        // The admin role ends with exactly the listed items. The bcm_oldlist item it held is gone.
        assertEquals(listed, perms("perm_rolepermdetial", "3=NR/T2I93RU"));
        // The second role's expected set is built from the first one, without the
        // bcm_papertemplatelist item.
        assertEquals(listed.replace(", bcm_papertemplatelist 4715a0df000000ac", ""), perms("perm_rolepermdetial", "3ACVTHN6T4DQ"));
    }

    /**
     * The tests below call upgrade with one argument, and Java picks this overload before the
     * varargs one. It always runs after the SQL file with J35_morekinds, so each test loads its
     * own data.
     */
    private static void upgrade(String service) {
        String out = Launcher.run("service", service, "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", J29Store.data("j29", "J35_morekinds"));
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void checkAllocationUpgradeAddsAStageZeroAllocationToEachEnabledSettingWithoutOne() {
        // Stage is read per check setting, whose id is cut to its last three digits.
        upgrade("ChkAllocUpgradeService");
        // CK1 keeps its stage-2 allocation, CK2 gets one, CK3 (disabled) none
        assertEquals("[201 2, 202 0]", QueryServiceHelper.query("bcm_allocatechkentity", "chksetting,stage", null).stream()
                .map(d -> d.getLong("chksetting") % 1000 + " " + d.getInt("stage")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void sharedOrgPermissionUpgradeDeletesOnlyThePermissionsOfSharedMembers() {
        upgrade("ShareOrgPermUpgradeService");
        // Only member 301 keeps a permission row.
        assertEquals("[301]", QueryServiceHelper.query("bcm_memberperm", "member", null).stream().map(d -> String.valueOf(d.getLong("member") % 1000))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void eliminationRuleUpgradeGivesEachVFunctionWithoutAnAuditTrailTheTotal() {
        // The second expression already names AT.ATNone for its V, so it is left untouched.
        upgrade("InvElimRuleExprUpgradeService");
        // the changed row rewritten from its parse tree, the other kept as typed
        assertEquals("[V(\"A.1001\", \"AT.ATTotal\", \"P.EIRpt\")+V(\"A.1002\", \"AT.ATNone\"), V(\"A.2001\",\"AT.ATNone\")]", kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(3500000000401L, "bcm_invelimtemplate").getDynamicObjectCollection("invelimtplentry").stream()
                .map(d -> d.getString("ruleexprsource")).collect(Collectors.toList()).toString());
    }

    @Test
    void checkTemplatePeriodUpgradeCopiesEachPeriodRowIntoAnEffectiveRangeRow() {
        upgrade("CheckTmplPeriodUpgradeService");
        // Each period row becomes an effective row keyed by its period, 141 or 142, with applytype
        // 1 and yearscope 1.
        assertEquals("[501 141 1 1, 501 142 1 1]", QueryServiceHelper.query("bcm_checktmpleffective", "id,effectiveperiod,applytype,yearscope", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("effectiveperiod") % 1000 + " " + d.getString("applytype") + " " + d.getString("yearscope"))
                .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void eliminationTemplateUpgradeGivesEachTemplateWithoutAProcessTheOneItsKindTakes() {
        // InvelimTemplateUpgradeService is not served by name: the host builds it from its upgrade list
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J29Store.data("j29", "J35_morekinds"));
        // Built directly because the host, not the launcher, supplies this service. The data came
        // from the getModelNumber call above.
        assertTrue(new kd.fi.bcm.business.upgrade.InvelimTemplateUpgradeService().afterExecuteSqlWithResult("1.0", "1", "bcm", "bcm_upgrade.sql").isSuccess());
        // IE1 keeps its process; IE2 (adjusting) IRpt; IE3, CM02 unset, EJE
        assertEquals("[IE1 IRpt, IE2 IRpt, IE3 EJE]", QueryServiceHelper.query("bcm_invelimtemplate", "billno,process", null).stream()
                .map(d -> d.getString("billno") + " " + QueryServiceHelper.queryOne("bcm_processmembertree", "number",
                        new kd.bos.orm.query.QFilter("id", "=", d.getLong("process")).toArray()).getString("number")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void ruleUpgradeStepOfAModelAllocatesEachRuleToItsProcessesOrMakesItCommon() {
        // the model upgrade form (ModelUpgradeLogPlugin) builds the step with the model's upgrade context
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J29Store.data("j29", "J35_morekinds"));
        // The step gets a one-element list naming dimension, the type BizRule, null, and an
        // UpgradeContext for J35M, model 3500000000001 and the current time. doExcuteUpgrade
        // returns a boolean that has to be true.
        assertTrue(new kd.fi.bcm.business.upgrade.BizRuleManagerUpgradeService(java.util.Collections.singletonList("dimension"), "BizRule", null,
                new kd.fi.bcm.business.upgrade.UpgradeContext("J35M", 3500000000001L, new java.util.Date())).doExcuteUpgrade());
        // R1 (admin catalog) and R3 (catalog of no process) common under -1; R2 (catalog IRpt) under IRpt after the stored 4, and EIRpt
        assertEquals("[R1 -1 1, R2 601 5, R2 602 1, R3 -1 2]", QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule,member,execsort",
                new kd.bos.orm.query.QFilter("bizrule", "!=", 3500000000759L).toArray()).stream().map(d -> "R" + d.getLong("bizrule") % 10 + " "
                + (d.getLong("member") < 0 ? "-1" : String.valueOf(d.getLong("member") % 1000)) + " " + d.getInt("execsort")).sorted()
                .collect(Collectors.toList()).toString());
        // iscommon has to match the allocations: R1 and R3 are under -1 and common, and R2 is tied
        // to its processes.
        assertEquals("[R1 true, R2 false, R3 true]", QueryServiceHelper.query("bcm_bizruleentity", "number,iscommon", null).stream()
                .map(d -> d.getString("number") + " " + d.getBoolean("iscommon")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void conversionFormulaUpgradeResolvesTheMemberNumbersOfItsRowsToIds() {
        // Member ids are cut to their last three digits, so 21, 0 and 29 are compared per entry.
        upgrade("UserDefineConvertFormulaAddIdService");
        // A1 to its stored (not shared) member; A9, of no member, stays 0; A2 already had its id
        assertEquals("[811 21, 812 0, 813 29]", QueryServiceHelper.query("bcm_udcfrowcolmemb", "entryid,memberid", null).stream()
                .map(d -> d.getLong("entryid") % 1000 + " " + d.getLong("memberid") % 1000).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void shareRelationUpgradeComputesEachHoldingsChangeFromItsPreviousScaleInDateOrder() {
        // Each change is the scale minus the one before it by date: 20 - 0 = 20, 35 - 20 = 15 and
        // 30 - 35 = -5.
        upgrade("InvShareRelaUpgradeService");
        // O1's holdings 20, 35, 30 by date change by 20, 15, -5; C2's of each model, whose latest change is set, are kept
        assertEquals("[901 -5, 902 20, 903 15, 904 7, 905 9, 906 10, 907 10]", QueryServiceHelper.query("bcm_invsharerela", "id,changescale", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getBigDecimal("changescale").stripTrailingZeros().toPlainString()).sorted()
                .collect(Collectors.toList()).toString());
    }

    @Test
    void modelFilterUpgradeAddsTheMissingPresetFilterWithItsLanguageRowOnce() {
        upgrade("AddModelFilterMetaDataUpgradeService");
        // A second run without data must leave the filter table at two rows.
        Launcher.run("service", "AddModelFilterMetaDataUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        // bcm_status was there; bcm_reportentity added, its name also under zh_CN in the language table
        java.util.List<kd.bos.dataentity.entity.DynamicObject> added = QueryServiceHelper.query("bcm_modelfiltermetaname", "id,number,name,enable",
                new kd.bos.orm.query.QFilter("number", "=", "bcm_reportentity").toArray());
        assertEquals(2, QueryServiceHelper.query("bcm_modelfiltermetaname", "id", null).size());
        // The first row matched on bcm_reportentity supplies the name and the enable flag, which
        // prints as 1.
        assertEquals("报表编制实体 1", added.get(0).getString("name") + " " + added.get(0).getString("enable"));
        // The language row is matched on the id of the added filter, so another filter's zh_CN
        // rows do not count.
        assertEquals("[zh_CN 报表编制实体]", QueryServiceHelper.query("bcm_modelfiltermetaname_l", "id,localeid,name", null).stream()
                .filter(d -> d.getLong("id") == added.get(0).getLong("id")).map(d -> d.getString("localeid") + " " + d.getString("name"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void extendsTableUpgradeRunsOnceByItsOwnRecordAndPrefixesTheExtendedProductsTables() {
        upgrade("ISSchemeExtendsTableUpgradeService");
        // A new file sequence and file name do not run the step again, because it checks its own
        // record.
        Launcher.run("service", "ISSchemeExtendsTableUpgradeService", "afterExecuteSqlWithResult", "1.0", "2", "bcm", "bcm_upgrade_2.sql");
        // only the scheme of the extended-data product, and once: the second run finds its record
        assertEquals("[IS1 T_DS_SALES, IS2 GL]", QueryServiceHelper.query("bcm_isscheme", "number,extendstable", null).stream()
                .map(d -> d.getString("number") + " " + d.getString("extendstable")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void checkTemplateAccountUpgradeMovesEachSingleAccountIntoItsEmptyMultiAccountField() {
        upgrade("AccountMulUpgradeService");
        // Loads template 3500000000821 and takes the first row of entryentity. Both multi-account
        // fields are read as ids cut to their last three digits.
        kd.bos.dataentity.entity.DynamicObject entry = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3500000000821L, "bcm_checktmpl")
                .getDynamicObjectCollection("entryentity").get(0);
        // account was empty: it takes account0 (A1, 21); elim_account already held A1 and keeps it, not elim_account0 (22)
        assertEquals("[21] [21]", entry.getDynamicObjectCollection("account").stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id") % 1000)
                .collect(Collectors.toList()) + " " + entry.getDynamicObjectCollection("elim_account").stream()
                .map(d -> d.getDynamicObject("fbasedataid").getLong("id") % 1000).collect(Collectors.toList()));
    }

    @Test
    void dataCenterUpgradeAppendsTheNewPagesItemsToEachRoleGrantingTheOldPageOnce() {
        upgrade("ThirdDataCenterUpgradeService");
        // The rerun must not add the new page's items a second time.
        Launcher.run("service", "ThirdDataCenterUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql");
        // R9 granted the data source page's view item: the data center page's view item (already there) and its add item
        assertEquals("[bcm_datasourceedit 47150e89000000ac, bcm_tdp_datacenter 47150e89000000ac, bcm_tdp_datacenter 47156aff000000ac]",
                QueryServiceHelper.query("perm_rolepermdetial", "entitytypeid,permitemid", new kd.bos.orm.query.QFilter("roleid", "=", "R9").toArray())
                .stream().map(d -> d.getString("entitytypeid") + " " + d.getString("permitemid")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void adjustTemplateUpgradeSplitsTheSpreadDimensionTextIntoSpreadAndCommonDimensionRows() {
        upgrade("AdjustTemplateUpgradeService");
        // AT1 "Account;Process": those two spread in their order, the model's other dimension (Entity) common; AT2, of none, nothing
        java.util.function.Function<String, String> rows = table -> QueryServiceHelper.query(table, "id,seq,dimensionid", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getInt("seq") + " " + d.getLong("dimensionid") % 1000).sorted().collect(Collectors.toList()).toString();
        // The spread rows follow the order of the text: Account 13 first, then Process 12.
        assertEquals("[991 1 13, 991 2 12]", rows.apply("bcm_adjusttmpspreaddim"));
        // Entity (11), the model's remaining dimension, becomes the only common row.
        assertEquals("[991 1 11]", rows.apply("bcm_adjusttmpcomdim"));
    }

    @Test
    void eliminationTemplateDistributionUpgradeAssignsEachTemplateToItsSchemesTopOrg() {
        upgrade("InvTemplateDistributeUpgradeService");
        // IE1, distributed to scheme 981, assigned to O1 (the scheme's child of Entity, not S1 below it); IE2's scheme has no top org
        assertEquals("[401 301 O1 110]", QueryServiceHelper.query("bcm_invelimtplassign", "templateid,entityid,textname,range", null).stream()
                .map(d -> d.getLong("templateid") % 1000 + " " + d.getLong("entityid") % 1000 + " " + d.getString("textname") + " " + d.getString("range"))
                .collect(Collectors.toList()).toString());
    }
    @Test
    void templateScenarioUpgradeGivesEachTemplateWithoutAScenarioRowItsOwnScenario() {
        upgrade("TemplateScenarioUpgradeService");
        // Each template gets its own scenario (41 or 42) with scope 10, and no template gets more
        // than one row.
        assertEquals("[821 41 10, 822 42 10]", QueryServiceHelper.query("bcm_checktmplscenario", "id,scenario,scope", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("scenario") % 1000 + " " + d.getString("scope")).sorted().collect(Collectors.toList()).toString());
    }
    @Test
    void auditVisibilityUpgradeTurnsEachUsersGrantOfTheOldItemIntoTheNewRoleOnItsModel() {
        upgrade("RptAuditVisibleItem2RoleUpgradeService");
        // user 7's grant on model J35M (no admin of it) becomes the role; the user's and roles' old detail rows are removed
        assertEquals("[3500000000001 7 34EB6C1I3ULI bcm_model]", QueryServiceHelper.query("perm_userrole", "orgid,userid,roleid,dimtype", null).stream()
                .map(d -> String.join(" ", d.getString("orgid"), d.getString("userid"), d.getString("roleid"), d.getString("dimtype")))
                .collect(Collectors.toList()).toString());
        // All user detail rows are removed, not only user 7's.
        assertEquals(0, QueryServiceHelper.query("perm_userpermdetail", "entryid", null).size());
        // R8's detail rows are gone as well.
        assertEquals(0, QueryServiceHelper.query("perm_rolepermdetial", "entryid", new kd.bos.orm.query.QFilter("roleid", "=", "R8").toArray()).size());
    }
    @Test
    void shareCaseUpgradeGivesEachModelWithoutOneADefaultCaseAndFilesItsUnfiledRelationsUnderIt() {
        upgrade("InvShareCaseUpgradeService");
        // J35M gets its default case; J35N keeps its own (881)
        long added = QueryServiceHelper.queryOne("bcm_invsharecase", "id", new kd.bos.orm.query.QFilter("model", "=", 3500000000001L).toArray()).getLong("id");
        // Two cases numbered defaultInvest exist: J35M's new one and the one J35N already had.
        assertEquals(2, QueryServiceHelper.query("bcm_invsharecase", "id", new kd.bos.orm.query.QFilter("number", "=", "defaultInvest").toArray()).size());
        // relations without a case filed under their model's default; 907, filed under C2, kept
        assertEquals("[901 new, 902 new, 903 new, 904 new, 905 new, 906 881, 907 882]", QueryServiceHelper.query("bcm_invsharerela", "id,sharecase", null)
                .stream().map(d -> d.getLong("id") % 1000 + " " + (d.getLong("sharecase") == added ? "new" : String.valueOf(d.getLong("sharecase") % 1000)))
                .sorted().collect(Collectors.toList()).toString());
    }
    @Test
    void adjustmentUpgradeMovesTheRetiredProcessesEntriesAndRecordsToItsSuccessor() {
        // RptadjustUpgradeService is not served by name: the host builds it from its upgrade list and calls it before the SQL file
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J29Store.data("j29", "J35_morekinds"));
        // Built directly and run before the SQL file, as the host calls it.
        assertTrue(new kd.fi.bcm.business.upgrade.RptadjustUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "bcm", "bcm_upgrade.sql").isSuccess());
        // CS's data row and common dimension member go to IRpt (601), EIRpt's (602) stay; the CS adjustment becomes an IRpt report adjustment
        assertEquals("[931 601, 932 602]", QueryServiceHelper.query("bcm_rptadjustdata", "id,process", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("process") % 1000).sorted().collect(Collectors.toList()).toString());
        // ADJ1, the former CS adjustment, now has the process IRpt, the type RPTADJUSTSELF and a
        // name built from IRpt. ADJ2 keeps its EIRpt values.
        assertEquals("[ADJ1 IRpt RPTADJUSTSELF IRpt报表, ADJ2 EIRpt X EIRpt]", QueryServiceHelper.query("bcm_rptadjust", "number,process,bussnesstype,name", null)
                .stream().map(d -> String.join(" ", d.getString("number"), d.getString("process"), d.getString("bussnesstype"), d.getString("name")))
                .sorted().collect(Collectors.toList()).toString());
        // The common dimension members move the same way: 941 to IRpt 601, while 942 keeps EIRpt
        // 602.
        assertEquals("[941 601, 942 602]", QueryServiceHelper.query("bcm_rptadjustcomdim", "id,member", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("member") % 1000).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void enumValueUpgradeNumbersEachItemsUnnumberedValuesInTheOrderOfTheirIds() {
        // Ids are cut to their last four digits so that the two items' values can be told apart.
        upgrade("EnumValueDseqUpgradeService");
        // item 1001: 1012, 1025, 1030 (no or zero sequence) 1..3, 1040 keeps 5; item 1002: 1050 first
        assertEquals("[1012 1, 1025 2, 1030 3, 1040 5, 1050 1]", QueryServiceHelper.query("bcm_enumvalue", "id,seq", null).stream()
                .map(d -> d.getLong("id") % 10000 + " " + d.getInt("seq")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void mergeControlUpgradeMigratesEachPeriodsOrgRowsIntoPerCurrencyRowsWithTheirFlowTasks() {
        // Run directly rather than through the helper, because this test needs J35_merge instead
        // of J35_morekinds.
        String out = Launcher.run("service", "MergeControlDataUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql",
                J29Store.data("j29", "J35_merge"));
        assertTrue(out.contains("\"success\":true"), out);
        // O1 (valid statuses) in its currency CNY (old "D": flow C, archived D) and its parent G1's USD; O2 (no valid status) and the row of
        // an unknown scenario left out
        assertEquals("[O1 CNY C C D 951, O1 USD C C  new]", QueryServiceHelper.query("bcm_mergecontrol",
                "id,orgnumber,currencynumber,calculatestatus,flowstatus,archivestatus", null).stream().map(d -> String.join(" ", d.getString("orgnumber"),
                d.getString("currencynumber"), d.getString("calculatestatus"), d.getString("flowstatus"), d.getString("archivestatus"),
                d.getLong("id") == 3500000000951L ? "951" : "new")).sorted().collect(Collectors.toList()).toString());
        // O1's stage deal (operation D: agreed) as the flow task of its currency row; the period marked migrated
        assertEquals("[3500000000951 A ok]", QueryServiceHelper.query("bcm_flowtask", "bizid,action,opinion", null).stream()
                .map(d -> d.getString("bizid") + " " + d.getString("action") + " " + d.getString("opinion")).collect(Collectors.toList()).toString());
        // A single transfer status row with C is what marks the period as migrated.
        assertEquals("[C]", QueryServiceHelper.query("bcm_mergetransferstatus", "status", null).stream().map(d -> d.getString("status"))
                .collect(Collectors.toList()).toString());
    }
}

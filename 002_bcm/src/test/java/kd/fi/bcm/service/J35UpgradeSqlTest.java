/*
 * Runs upgrade services whose SQL joins two tables or selects inside a where clause, all but one
 * against the J35_sql fixture, and reads back the rows that SQL changed. The two-argument helper
 * picks the phase by prefixing the method name, so one test can run the before-SQL hook while the
 * rest run the after-SQL hook. The check-text test instead merges its own records into the model's
 * data file before it runs.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: upgrade services whose given SQL joins two tables or selects inside a where clause (data j29/J35_sql.json). */
class J35UpgradeSqlTest {

    /**
     * Defaults to the after phase, the hook the host calls once its upgrade SQL file has run.
     */
    private static void upgrade(String service) {
        upgrade(service, "after");
    }

    /**
     * The prefix "after" or "before" joined to ExecuteSqlWithResult names the hook, so "before"
     * calls beforeExecuteSqlWithResult.
     */
    private static void upgrade(String service, String when) {
        String out = Launcher.run("service", service, when + "ExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", J29Store.data("j29", "J35_sql"));
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void adjustPeriodUpgradeRelatesTheAdjustPeriodsToM12AndOpensThemInEveryYearOfTheModel() {
        upgrade("AdjustPeriodUpgradeService");
        // M_M13 (by a sub-select on the period table) is related to M_M12, then found by the join and given the model's level-3 years
        assertEquals("[3500000000141   0  , 3500000000142 M_M12 1 ,FY2023,FY2024,]", QueryServiceHelper.query("bcm_structofperiod_s",
                "id,relatednumber,isadjust,useyear", null).stream().map(d -> d.getString("id") + " " + d.getString("relatednumber") + " "
                + d.getString("isadjust") + " " + d.getString("useyear")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void analysisModelAdminUpgradeReadsTheAppsModelPermissionEntriesThroughTheirHeader() {
        // Only one perm_usrgrprole row may come out, so an entry under any header other than "far"
        // must be skipped when read through its header.
        upgrade("FarModelAdminPermDir2RoleUpgradeService");
        // only the entry under the "far" header: its group gets the analysis admin role on model 22
        assertEquals("[fidm_model 22 3500000000902 3ACVQ9=T0JR3]", QueryServiceHelper.query("perm_usrgrprole", "dimtype,dimid,usrgrpid,role", null)
                .stream().map(d -> String.join(" ", d.getString("dimtype"), d.getString("dimid"), d.getString("usrgrpid"), d.getString("role")))
                .collect(Collectors.toList()).toString());
    }

    /**
     * Runs in the before phase; rows print as "id%1000 changeway isexchange", so 161 must reach
     * changeway 7 while 162 and 163 keep their values.
     */
    @Test
    void changeTypeRateUpgradeConvertsTheTranslationDifferenceOfModelsWithoutAConvertedChangeType() {
        // SQL on T_BCM_StructOfChangeType, the host table of the change-type members (the fixture's _tables names it)
        upgrade("ChangetypeRateCvtUpgradeService", "before");
        // J35M's FYTraDif converted (changeway 7); J35N, which has one already, and CT01 left
        assertEquals("[161 7 1, 162 1 1, 163 1 0]", QueryServiceHelper.query("bcm_changetypemembertree", "id,changeway,isexchange", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getString("changeway") + " " + d.getString("isexchange")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void checkTextUpgradeWritesTheRangeAndFixedDimensionTextsFromEachSettingsRangeRows() {
        // The data string is "data:" followed by a file path; the path is cut out so the
        // check-text records can be merged into that file and written back before the service
        // runs.
        String data = J29Store.data("j29", "J29_model");
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        J29Store.write(file, J29Store.withRecords(file, "j29/J35_chkvtxt"));
        String out = Launcher.run("service", "ChkVTxtUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", data);
        assertTrue(out.contains("\"success\":true"), out);
        // the left join's range rows (t2.*): scenario and entity (inbound) in the range text (in the grouping order of their dimension ids), the account in the fixed text
        DynamicObject setting = QueryServiceHelper.queryOne("bcm_chkformulasetting", "vrangetxt,vfixdimtxt", null);
        // The two texts are joined with one space: vrangetxt is
        // "ValidEntities:children[O1];S:[MRpt];" and vfixdimtxt is "A:[A1];".
        assertEquals("ValidEntities:children[O1];S:[MRpt]; A:[A1];", setting.getString("vrangetxt") + " " + setting.getString("vfixdimtxt"));
    }
}

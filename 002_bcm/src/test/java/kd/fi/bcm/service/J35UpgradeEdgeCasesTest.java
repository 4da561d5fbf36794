package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: upgrade services run by name on plain data of an edge kind (data j29/ added to other tests' stores). */
class J35UpgradeEdgeCasesTest {

    private static void upgrade(String service, String data) {
        String out = Launcher.run("service", service, "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", data);
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void checkTextUpgradeStillWritesTheTextsWhenAnotherSettingHasNoRangeRows() {
        upgrade("ChkVTxtUpgradeService", J31ServiceRulesTest.dataWith("j29", "J29_model", "j29/J35_chkvtxt", "j29/J35_chkvtxt_norange"));
        assertEquals("ValidEntities:children[O1];S:[MRpt]; A:[A1];", QueryServiceHelper.query("bcm_chkformulasetting", "id,vrangetxt,vfixdimtxt", null).stream()
                .filter(d -> d.getLong("id") == 2900000000191L).map(d -> d.getString("vrangetxt") + " " + d.getString("vfixdimtxt")).findFirst().orElse(null));
    }

    @Test
    void sharedChangeTypeUpgradeRebuildsTheDefaultsAndKeepsAUserDefinedChangeType() {
        upgrade("InvChangeTypeShareUpgradeService", J31ServiceRulesTest.dataWith("j29", "J29_model", "j29/J35_changetype_shared"));
        java.util.List<String> numbers = QueryServiceHelper.query("bcm_invchangetype", "number", new QFilter("modelid", "=", 0L).toArray()).stream()
                .map(d -> d.getString("number")).sorted().collect(Collectors.toList());
        assertEquals(15, numbers.size(), numbers.toString());
        assertTrue(numbers.contains("U01") && numbers.contains("BD014"), numbers.toString());
    }

    @Test
    void reportAdjustUpgradeLeavesTheDataOfAModelWithoutAnIRptMemberOnItsProcess() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3500000000001", J31ServiceRulesTest.dataWith("j29", "J35_morekinds", "j29/J35_rptadjust"));
        assertTrue(new kd.fi.bcm.business.upgrade.RptadjustUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "bcm", "bcm_upgrade.sql").isSuccess());
        // J35M's CS row goes to its IRpt (601); J35N has CS but no IRpt, so its row keeps its CS (18611)
        assertEquals("[18931 18611, 931 601, 932 602]", QueryServiceHelper.query("bcm_rptadjustdata", "id,process", null).stream()
                .map(d -> d.getLong("id") % 100000 + " " + d.getLong("process") % 100000).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void structureUpgradeGoesOnPastAnOrgWithoutBusinessChanges() {
        // org C, first of the model, has no business change record; A's and B's windows still remove their rows
        upgrade("InvStructureUpgradeService", J31ServiceRulesTest.dataWith("j29", "J35_struct_nobizrecord", "j29/J35_struct"));
        assertEquals("[602, 603, 605]", QueryServiceHelper.query("bcm_mergestructinfo", "id", null).stream().map(d -> String.valueOf(d.getLong("id") % 1000))
                .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void olapPasswordUpgradeReportsAPasswordItCannotRead() {
        // the stored value has the prefix but no serialized password after it: the upgrade fails and says so
        String out = Launcher.run("service", "OlapDsEncryTypeChangeUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql",
                J29Store.data("j29", "J35_olapds"));
        assertTrue(out.contains("\"success\":false"), out);
    }
}

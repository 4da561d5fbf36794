package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: the large migrations and the joined-SQL upgrades, each run by name as the host runs its upgrade services (data j29r9/). */
class J35UpgradeKindsR9Test {

    private static void upgrade(String service, String data) {
        String out = Launcher.run("service", service, "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql", J29Store.data("j29r9", data));
        assertTrue(out.contains("\"success\":true"), out);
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
        java.util.Map<String, kd.bos.dataentity.entity.DynamicObject> m1 = QueryServiceHelper.query("bcm_invrelatype", "id,number,name,status,modelid,categorized,seq",
                new kd.bos.orm.query.QFilter("modelid", "=", 3590000000001L).toArray()).stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d));
        // the relations by the model's setting (C1 by its own definition), their sequence swapped in pairs; its own and the shared change types
        assertEquals("[1 0 2, 2 1 1, 3 1 3, 4 0 5, 5 0 4, 6 1 6 My C1, 7 0 7]", java.util.stream.Stream.of("1", "2", "3", "4", "5", "6", "7").map(m1::get)
                .map(d -> d.getString("number") + " " + d.getString("status") + " " + d.getInt("seq") + ("6".equals(d.getString("number")) ? " " + d.getString("name") : ""))
                .collect(Collectors.toList()).toString());
        assertEquals("1 1 1 42", m1.get("BD100").getString("categorized") + " " + m1.get("BD001").getString("categorized") + " " + m1.get("BD999").getString("categorized")
                + " " + m1.size());
        // T1 and its sheet rows to the model's direct relation, T2 to C2; J35T, upgraded before, keeps its own
        assertEquals("[731 " + m1.get("2").getLong("id") + ", 732 " + m1.get("7").getLong("id") + "] [741 " + m1.get("2").getLong("id") + ", 742 3590000000711] 1",
                QueryServiceHelper.query("bcm_papertemplate_rlt", "id,basedataid", null).stream().map(d -> d.getLong("id") % 1000 + " " + d.getLong("basedataid"))
                .sorted().collect(Collectors.toList()) + " " + QueryServiceHelper.query("bcm_invsheetentry", "id,relationtypeid", null).stream()
                .map(d -> d.getLong("id") % 1000 + " " + d.getLong("relationtypeid")).sorted().collect(Collectors.toList()) + " "
                + QueryServiceHelper.query("bcm_invrelatype", "id", new kd.bos.orm.query.QFilter("modelid", "=", 3590000000002L).toArray()).size());
    }
}

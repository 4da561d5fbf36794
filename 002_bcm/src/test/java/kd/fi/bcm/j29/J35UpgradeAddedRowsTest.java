/*
 * Runs each upgrade service by name through the launcher, as the host does after its upgrade SQL,
 * on a store built from one j29 file. It then queries back the rows the upgrade wrote. Ids are
 * shortened with % 10000, % 100 or % 10 and the lines are sorted, so the expectations do not
 * depend on full ids or query order.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: kinds of upgrade work, each run by name as the host runs its upgrade services (data j29/). */
class J35UpgradeAddedRowsTest {

    /**
     * The named method receives "1.0", "1", "bcm" and "bcm_upgrade.sql" in that order before the
     * data argument; the output is the assertion message, so a failure shows it.
     */
    private static void upgrade(String service, String when, String data) throws Exception {
        String out = Launcher.run("service", service, when, "1.0", "1", "bcm", "bcm_upgrade.sql", J29SectionStore.data("/j29/" + data + ".json"));
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void checkLinkUpgradeInsertsALinkRowForEachAdjustmentRowOfACheckEntry() throws Exception {
        // rows 1201 (model 1, check entry 1301) and 1203 (model 2, 1302) of a check entry; 1202 of none
        upgrade("CheckLinkAdjustUpgradeService", "afterExecuteSqlWithResult", "J35_checklink");
        // Each link row prints model, link id, elimination id, elimination entry and biztype; row
        // 1202 belongs to no check entry, so no link row is expected for it.
        assertEquals("[1 1301 1101 1201 4, 2 1302 1102 1203 4]", QueryServiceHelper.query("bcm_adjustlinkmapping", "id,modelid,linkid,elimid,elimentry,biztype", null)
                .stream().map(d -> d.getLong("modelid") % 10 + " " + d.getLong("linkid") % 10000 + " " + d.getLong("elimid") % 10000 + " "
                        + d.getLong("elimentry") % 10000 + " " + d.getString("biztype")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void extensionPresetUpgradeAddsTheDifferenceItemWithItsYesNoEnumToEachModelLackingIt() throws Exception {
        // model 2001: Extends!INTR with INTR_001 (seq 4, textext1) and INTR_002 (seq 2, textext3); model 2002 holds INTR_000 already
        upgrade("AddExtendPreDataUpgradeService", "afterExecuteSqlWithResult", "J35_extpreset");
        java.util.List<kd.bos.dataentity.entity.DynamicObject> nodes = QueryServiceHelper.query("bcm_structofextend",
                "id,modelid,longnumber,seq,fieldmapped,parentid,value,level", new kd.bos.orm.query.QFilter("number", "=", "INTR_000").toArray());
        // Model 2001's new node gets seq 5 and textext4, one past the highest seq (4) and mapped
        // field (textext3) among INTR's children. 2002 still has a single INTR_000, so none was
        // added for it.
        assertEquals("[2001 Extends!INTR!INTR_000 5 textext4 2101 3, 2002 Extends!INTR!INTR_000 2 textext1 0 0]", nodes.stream()
                .map(d -> d.getLong("modelid") % 10000 + " " + d.getString("longnumber") + " " + d.getInt("seq") + " " + d.getString("fieldmapped") + " "
                        + d.getLong("parentid") % 10000 + " " + d.getInt("level")).sorted().collect(Collectors.toList()).toString());
        // 3500000002001 is model 2001's full id; get() throws if no node of that model was added.
        kd.bos.dataentity.entity.DynamicObject added = nodes.stream().filter(d -> d.getLong("modelid") == 3500000002001L).findFirst().get();
        // its value: the new enum item of model 2001, with the values yes and no
        assertEquals("[否, 是]", QueryServiceHelper.query("bcm_enumvalue", "enumvalue", new kd.bos.orm.query.QFilter("enumitemid", "=",
                added.getLong("value")).toArray()).stream().map(d -> d.getString("enumvalue")).sorted().collect(Collectors.toList()).toString());
        // the INTR_CONSOL extension model of 2001 takes the item as a field and the preset description; 2002's keeps its own
        assertEquals("[2301 " + added.getLong("id") + ", 2302 3500000002202]", QueryServiceHelper.query("bcm_extmodelfield", "extmodelid,extfield", null)
                .stream().map(d -> d.getLong("extmodelid") % 10000 + " " + d.getLong("extfield")).sorted().collect(Collectors.toList()).toString());
        assertEquals("[Own text, 系统预置]", QueryServiceHelper.query("bcm_extendsmodel", "description", null).stream()
                .map(d -> d.getString("description")).sorted().collect(Collectors.toList()).toString());
    }

    /**
     * Relations are checked through the number-to-id map, so the expectation names change type
     * numbers rather than the rebuilt rows' ids.
     */
    @Test
    void changeTypeUpgradeRebuildsAModelsDefaultChangeTypesAndRepointsItsRelationsByTheirOldCodes() throws Exception {
        // model J35C: one default change type (BD002, short of the 14); relations of old code 8 (new company) and 5
        upgrade("InvChangeTypeUpgradeService", "afterExecuteSqlWithResult", "J35_changetype");
        // Collectors.toMap throws on a repeated number, so the size check of 14 also proves the
        // numbers distinct.
        java.util.Map<String, Long> ids = QueryServiceHelper.query("bcm_invchangetype", "id,number", null).stream()
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d.getLong("id")));
        assertEquals(14, ids.size());
        // The old default change type row 3101 is no longer among the rows.
        assertTrue(!ids.containsValue(3500000003101L));
        // old code 8 -> BD002, 5 -> BD007
        assertEquals("[3500000003201 BD002, 3500000003202 BD007]", QueryServiceHelper.query("bcm_invsharerela", "id,invchangetype", null).stream()
                .map(d -> d.getLong("id") + " " + ids.entrySet().stream().filter(e -> e.getValue() == d.getLong("invchangetype")).map(e -> e.getKey())
                        .findFirst().orElse("?")).sorted().collect(Collectors.toList()).toString());
        // the new rows' names, written in each language after the rebuild
        assertEquals("新设子公司", QueryServiceHelper.queryOne("bcm_invchangetype", "name", new kd.bos.orm.query.QFilter("number", "=", "BD002").toArray())
                .getString("name"));
    }

    /**
     * The templates are loaded with BusinessDataServiceHelper so the nested entryentity,
     * detailscope and elimdetailscope collections come back. Each entry prints as the template
     * number, its detail rows (sign, member id % 100, seq) and its elimination rows.
     */
    @Test
    void auditTrailUpgradeAddsAnAuditTrailScopeRowToEachEntryOfEachCheckTemplateWithoutOne() throws Exception {
        // CT1: an entry with an account scope row and an empty one; CT2 has its audit trail row already
        upgrade("AudittrailUpgradeService", "afterExecuteSqlWithResult", "J35_audittrail");
        // each of CT1's entries: detail ATTotal (21), elimination AutoJournal (22), numbered after the rows there; CT2 as it was
        assertEquals("[CT1 [accounttree 0 1, audittrail 21 2] [elimaudittrail 22 1], CT1 [audittrail 21 1] [elimaudittrail 22 1], CT2 [audittrail 22 1] []]",
                java.util.Arrays.stream(kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_checktmpl", "number,entryentity", null))
                        .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream().map(e -> t.getString("number") + " "
                                + e.getDynamicObjectCollection("detailscope").stream().map(d -> d.getString("sign") + " " + d.getLong("memberid") % 100 + " "
                                        + d.getInt("seq")).collect(Collectors.toList()) + " "
                                + e.getDynamicObjectCollection("elimdetailscope").stream().map(d -> d.getString("elimsign") + " "
                                        + d.getLong("elimmemberid") % 100 + " " + d.getInt("seq")).collect(Collectors.toList())))
                        .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void taskActivityPermissionUpgradeReplacesTheNewItemsGrantsByThoseOfTheOldItemOnTheActivitysPage() throws Exception {
        // period management (group 1): user header 5601 grants the old item 13X5X/B5GMEL on bcm_periodsetting; header 5602 and role R8
        // hold the new item 390ZZ3KTSZRQ of bcm_taskactperm already
        upgrade("PermissionClassAddTaskActPermUpgradeService1", "afterExecuteSqlWithResult", "J35_taskact");
        // Only header 5601's rows remain: its old grant on bcm_periodsetting and the new item on
        // bcm_taskactperm; header 5602's row is gone.
        assertEquals("[5601 bcm_periodsetting 13X5X/B5GMEL, 5601 bcm_taskactperm 390ZZ3KTSZRQ]", QueryServiceHelper.query("perm_userpermdetail",
                "id,entitytypeid,permitemid", null).stream().map(d -> d.getLong("id") % 10000 + " " + d.getString("entitytypeid") + " " + d.getString("permitemid"))
                .sorted().collect(Collectors.toList()).toString());
        // The role detail table ends empty, R8's new-item row included.
        assertEquals(0, QueryServiceHelper.query("perm_rolepermdetial", "id", null).size());
    }
}

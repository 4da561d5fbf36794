/*
 * Seeds a minimal model through save (data source, model J32M, currency CNY, Entity dimension,
 * consolidation scheme S1 and its root node). An org is then created and renamed through
 * EntityMemberMsService, and companies are synced from a middle table through
 * DimenMemberSyncMsService. Answers are JSON holding success and, on refusal, errorMsg. The
 * refusals are asked after the successful create, so the duplicate-number case depends on it.
 */
package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J32: member services; an org created under a parent of a consolidation scheme, then renamed. */
class J32EntityMemberTest {

    @Test
    void batchCreateEntityAddsTheOrgUnderItsParentInTheSchemeAndBatchUpdateRenamesItFromADate() {
        // The model id is stored on each record below under the field model, which ties them to
        // J32M.
        long model = 3200000000001L;
        // save takes alternating field names and values; the saved data source is passed on to the
        // model.
        DynamicObject cube = save("bcm_datasourceedit", "number", "J32DS", "dataconnect", "olap://local", "username", "u", "password", "p");
        save("bcm_model", "id", model, "datasource", cube, "number", "J32M", "shownumber", "J32M", "name", "J32 model",
                "startfy", "28", "beginperiod", "1", "beginyearofmonth", "0");
        save("bd_currency", "number", "CNY", "name", "CNY", "status", "C", "enable", "1");
        DynamicObject dim = save("bcm_dimension", "number", "Entity", "model", model);
        DynamicObject scheme = save("bcm_cslscheme", "number", "S1", "model", model);
        // This is the root node the new org goes under: level 1, dseq 1, and not a leaf.
        save("bcm_entitymembertree", "number", "Entity", "name", "Entity", "model", model, "dimension", dim, "cslscheme", scheme,
                "storagetype", "2", "longnumber", "Entity", "level", 1, "dseq", 1, "isleaf", false);

        // One org under the parent Entity, effective from 2024-01-01.
        String orgs = "[{\"number\":\"J32O1\",\"name\":\"Org 1\",\"parentNum\":\"Entity\",\"storageType\":\"2\",\"currency\":\"CNY\",\"aggoprt\":\"1\",\"effectDate\":\"2024-01-01\",\"changeType\":\"BD001\"}]";
        String out = Launcher.run("service", "EntityMemberMsService", "batchCreateEntity", "J32M", "S1", orgs);
        assertEquals("{\"success\":true}", out.trim());
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber,level,parent,currency",
                new QFilter("number", "=", "J32O1").toArray());
        assertEquals("Entity!J32O1", org.getString("longnumber"));
        // Level 2 is one below the root's level 1.
        assertEquals(2, org.getInt("level"));

        // a new name from a later date: the old name's record ends the day before; an earlier date or an unknown org is refused
        assertEquals("{\"success\":true}", Launcher.run("service", "EntityMemberMsService", "batchUpdateEntity", "J32M", "S1",
                "[{\"number\":\"J32O1\",\"name\":\"Org 1b\",\"effectDate\":\"2024-06-01\",\"changeType\":\"BD001\"}]").trim());
        // The name-change records are loaded with the org to check how the rename ended the old
        // name.
        DynamicObject renamed = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "name,namechangerds.namerds,namechangerds.nameexpdate",
                new QFilter("number", "=", "J32O1").toArray());
        assertEquals("Org 1b", renamed.getString("name"));
        // There are two records: the first name and Org 1b.
        assertEquals(2, renamed.getDynamicObjectCollection("namechangerds").size());
        // The first record ends on 2024-05-31, the day before the new effect date 2024-06-01.
        assertEquals("2024-05-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(renamed.getDynamicObjectCollection("namechangerds").get(0).getDate("nameexpdate")));
        // 2023-06-01 is earlier than the last record's 2024-06-01, so the update is refused.
        assertEquals("{\"success\":false,\"errorMsg\":\"生效日期不能早于上一条记录的生效日期。\"}", Launcher.run("service", "EntityMemberMsService", "batchUpdateEntity",
                "J32M", "S1", "[{\"number\":\"J32O1\",\"name\":\"Org 1c\",\"effectDate\":\"2023-06-01\",\"changeType\":\"BD001\"}]").trim());
        // J32O9 was never created.
        assertEquals("{\"success\":false,\"errorMsg\":\"组织[J32O9]不存在。\"}", Launcher.run("service", "EntityMemberMsService", "batchUpdateEntity",
                "J32M", "S1", "[{\"number\":\"J32O9\",\"name\":\"x\",\"effectDate\":\"2024-06-01\",\"changeType\":\"BD001\"}]").trim());

        // the same number again is refused, and an unknown scheme or model is named
        assertEquals("{\"success\":false,\"errorMsg\":\"当前组织[J32O1]已存在。\"}",
                Launcher.run("service", "EntityMemberMsService", "batchCreateEntity", "J32M", "S1", orgs).trim());
        // S9 names no scheme of the model.
        assertEquals("{\"success\":false,\"errorMsg\":\"视图编码不存在。\"}",
                Launcher.run("service", "EntityMemberMsService", "batchCreateEntity", "J32M", "S9", orgs).trim());
        // J32X names no model; this refusal's message is in English.
        assertEquals("{\"success\":false,\"errorMsg\":\"modelNum is not exists.\"}",
                Launcher.run("service", "EntityMemberMsService", "batchCreateEntity", "J32X", "S1", orgs).trim());
    }

    @Test
    void syncEntityMemberCreatesTheMiddleTablesCompaniesUnderTheConfiguredParent() {
        // middle table bcm_dsentitymaindata: C_01, ALL, C02 without name; parameter bcm_hwparam: parent org HW (j29/J32_sync.json)
        assertEquals("null", Launcher.run("service", "DimenMemberSyncMsService", "syncEntityMember", "{\"model\":\"J32S\",\"dimension\":\"Entity\"}",
                J29Store.data("j29", "J32_sync")).trim());
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "name,longnumber,level,parent", new QFilter("number", "=", "C01").toArray());
        // The middle table's C_01 is stored as C01, at level 3 under HW under Entity.
        assertEquals("Company one Entity!HW!C01 3", org.getString("name") + " " + org.getString("longnumber") + " " + org.getInt("level"));
        // The parent is HW's id from the seeded data.
        assertEquals(3210000000101L, org.getLong("parent"));
        // ALL and a company without name are not synchronized; the parent is no leaf any more
        assertEquals(3, QueryServiceHelper.query("bcm_entitymembertree", "id", null).size());
        assertEquals(false, QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf", new QFilter("number", "=", "HW").toArray()).getBoolean("isleaf"));
    }

    @Test
    void aSyncedCompanyIsAlsoMadeAnInterCompanyMemberUnderICEntity() {
        // J32_sync with the InternalCompany dimension and its ICEntity node (j29/J32_ic.json)
        String data = J29Store.data("j29", "J32_sync");
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        // These lines do what dataWith does inline: the file is rewritten with the InternalCompany
        // records added.
        J29Store.write(file, J29Store.withRecords(file, "j29/J32_ic"));
        assertEquals("null", Launcher.run("service", "DimenMemberSyncMsService", "syncEntityMember", "{\"model\":\"J32S\",\"dimension\":\"Entity\"}", data).trim());
        DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "name,longnumber,level,parent,storagetype,member.number",
                new QFilter("number", "=", "C01").toArray());
        // The fields are joined with spaces: name, long number under ICEntity, level 3, parent id,
        // storage type 4, and the linked Entity member C01.
        assertEquals("Company one InternalCompany!ICTotal!ICEntity!C01 3 3210000000501 4 C01", String.join(" ", ic.getString("name"),
                ic.getString("longnumber"), ic.getString("level"), ic.getString("parent"), ic.getString("storagetype"), ic.getString("member.number")));
        // ICEntity gained the child C01, so it is no longer a leaf.
        assertEquals(false, QueryServiceHelper.queryOne("bcm_icmembertree", "isleaf", new QFilter("number", "=", "ICEntity").toArray()).getBoolean("isleaf"));
    }
}

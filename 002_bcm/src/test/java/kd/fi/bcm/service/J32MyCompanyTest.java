/*
 * Calls createICMember directly on the service object instead of through Launcher, because its
 * argument is a list of loaded org records. The J32_sync data file is first extended in place with
 * the J32_mycompany records. A getModelNumber call then loads the file into the store. The test
 * ends by reading the MyCompany member created for HW.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** J32: createICMember's own-company branch (the sync runs only its intercompany branch); data j29/J32_sync + j29/J32_mycompany. */
class J32MyCompanyTest {

    @Test
    void anOrgMadeAnOwnCompanyMemberGoesUnderMyCompanyAfterItsSiblings() {
        String data = J29Store.data("j29", "J32_sync");
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        // The extra records are written into the file before the Launcher call below loads it, so
        // the store holds them.
        J29Store.write(file, J29Store.withRecords(file, "j29/J32_mycompany"));
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3210000000001", data);
        // the org trees as a caller hands them (a list of records, which no JSON argument carries)
        DimenMemberSyncMsService service = (DimenMemberSyncMsService) kd.fi.bcm.ServiceFactoryImpl.getService("DimenMemberSyncMsService");
        // Only the fields named here are loaded for org HW, and they are what createICMember
        // receives.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "number,name,model,aggoprt,description",
                new QFilter("number", "=", "HW").toArray());
        assertTrue(service.createICMember(Arrays.asList(orgs), false, false));
        DynamicObject my = QueryServiceHelper.queryOne("bcm_mycompanymembertree", "longnumber,level,parent,dseq,storagetype,member.number",
                new QFilter("number", "=", "HW").toArray());
        // The expected values are long number MyCompany!HW, level 2, parent 3210000000601, dseq 2
        // (placing it after its sibling), storage type 4 and the linked member number HW, joined
        // by spaces.
        assertEquals("MyCompany!HW 2 3210000000601 2 4 HW", String.join(" ", my.getString("longnumber"), my.getString("level"),
                my.getString("parent"), my.getString("dseq"), my.getString("storagetype"), my.getString("member.number")));
    }
}

/*
 * Checks that MemberReader's member tree cache, once filled within a request, still finds a member
 * saved after it was filled. The J34R data is loaded by a getModelNumber call whose answer is
 * ignored, and O1 is looked up to fill the cache. A new leaf O8 is then saved, and O8 is looked up
 * by id in the same request.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/** J32: the member tree cache under one request (j29/J34R_model.json: model J34R, orgs O1 and RatePreset under Entity). */
class J32MemberCacheTest {

    @Test
    void aMemberSavedAfterTheTreeWasReadIsFoundByIdInTheSameRequest() {
        // This call serves only to load the J34R data set into the store; its answer is not
        // checked.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // This lookup fills the cache before O8 exists, so the final lookup below cannot come from
        // a fresh read alone.
        assertEquals("O1", MemberReader.findMemberById("J34R", "bcm_entitymembertree", 3470000000101L).getNumber());
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("id", 3470000000108L);
        org.set("number", "O8");
        org.set("name", "O8");
        org.set("model", BusinessDataServiceHelper.loadSingle(3470000000001L, "bcm_model"));
        org.set("dimension", BusinessDataServiceHelper.loadSingle(3470000000011L, "bcm_dimension"));
        // Level 2 and long number Entity!O8 place O8 directly below this parent record, in the
        // same tree the lookup above cached.
        org.set("parent", BusinessDataServiceHelper.loadSingle(3470000000100L, "bcm_entitymembertree"));
        org.set("storagetype", "2");
        org.set("level", 2);
        org.set("longnumber", "Entity!O8");
        org.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // the miss drops the cached tree and reads it again
        assertEquals("O8", MemberReader.findMemberById("J34R", "bcm_entitymembertree", 3470000000108L).getNumber());
    }
}

/*
 * Each test feeds MQConsumerFacade the cache-clear message another node would send and checks that
 * a local read changes only after it. First the test loads model data. It then reads a cached
 * value, changes the stored record and drops the shared app-cache entry as the sending node does.
 * It shows this node still returns the old value until the matching message is run through
 * Launcher.run, after which the read reflects the change. The three cases cover template
 * dispensing, the report list's template cache and Entity members. load must come first in each
 * test, since every read depends on the data it writes.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * J36: MQConsumerFacade handed the cache messages another node sends after a template, its dispensing or a dimension's members
 * changed (that node drops the shared app cache entries; this node's own copy stays until the message). Model J29M of
 * j29/J29_model.json, its template T1 dispensed to O1 (j30/J36_tmpldis.json).
 */
class J36CacheMessageTest {

    /**
     * Model id passed to the dispense lookup and to the service call in load; every read in this
     * class targets this one model.
     */
    private static final long MODEL = 2900000000001L;
    private static final long T1 = 2900000000201L;
    private static final String CONSUMER = "kd.fi.bcm.business.mq.consumer.MQConsumerFacade";

    /**
     * J29Store.data returns the store path with a "data:" prefix, which is stripped to get a file
     * path. The dispensing records are merged into that file and written back, and the service
     * call is then run with the original "data:" argument. Without this, T1 would have no
     * dispensing for orgsOfT1 to read.
     */
    private static void load() {
        String data = J29Store.data("J29_model");
        Path file = Paths.get(data.substring("data:".length()));
        J29Store.write(file, J29Store.withRecords(file, "j30/J36_tmpldis"));
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", String.valueOf(MODEL), data);
    }

    /**
     * Looks up only T1, with an empty second set, then sorts T1's org ids numerically and joins
     * them with commas, so the result is a stable string such as "2900000000101,3080000000102".
     * get(T1) fails with a NullPointerException if T1 has no entry.
     */
    private static String orgsOfT1() {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(MODEL, new HashSet<>(Collections.singleton(T1)), new HashSet<>())
                .get(T1).stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String nameOfT1() {
        // Takes the first entry returned for T1 alone; the call expects the list to be non-empty.
        return ReportRedisCache.queryTemplateModelFromCache(Collections.singleton(T1), false).get(0).getName();
    }

    @Test
    void aDispenseMessageMakesTheNextReadSeeTheTemplatesNewOrgs() {
        load();
        assertEquals("2900000000101", orgsOfT1());
        // Saves a second distribution row that dispenses T1 to entity 3080000000102, with the
        // combo and effect values the row needs.
        J29Store.save("bcm_distributionentity", "model", MODEL, "template", BusinessDataServiceHelper.loadSingle(T1, "bcm_templateentity"),
                "entity", BusinessDataServiceHelper.loadSingle(3080000000102L, "bcm_entitymembertree"), "memrangdecombo", 10, "effectway", 1);
        // Drops the shared entry the way the sending node does; the next assert proves this node's
        // own copy still answers with the single org.
        AppCacheServiceHelper.remove(AppCacheServiceHelper.CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + "J29M");
        assertEquals("2900000000101", orgsOfT1());
        // The consumer prints "message: ack 1" once it has handled the message; trim removes the
        // surrounding whitespace of the launcher output.
        assertEquals("message: ack 1", Launcher.run("message", CONSUMER,
                "{\"messageType\":\"Type_TemplateDispense_Cache_Clear\",\"sendMessage\":{\"modelNum\":\"J29M\"}}").trim());
        // The new org sorts after the old id, so the joined string lists it second.
        assertEquals("2900000000101,3080000000102", orgsOfT1());
    }

    @Test
    void aTemplateMessageMakesTheReportListReadTheTemplateAgain() {
        load();
        assertEquals("Balance sheet", nameOfT1());
        DynamicObject t1 = BusinessDataServiceHelper.loadSingle(T1, "bcm_templateentity");
        t1.set("name", "Balance sheet 2");
        SaveServiceHelper.save(new DynamicObject[] {t1});
        // Mirrors the sending node removing T1 from the report list's shared cache; the local copy
        // still has the old name.
        ReportRedisCache.removeTemplateModelFromCache(T1);
        assertEquals("Balance sheet", nameOfT1());
        assertEquals("message: ack 1", Launcher.run("message", CONSUMER,
                "{\"messageType\":\"Type_Template_Cache_Clear\",\"sendMessage\":{\"templateIds\":[\"" + T1 + "\"]}}").trim());
        assertEquals("Balance sheet 2", nameOfT1());
    }

    @Test
    void aDimensionMessageMakesTheNextReadSeeTheRenamedMember() {
        // as MQMessagePublisherServiceHelper.publishClearDimMemberCache sends it after a member was saved
        load();
        assertEquals("Org 1", MemberReader.findEntityMemberByNum("J29M", "O1").getName());
        DynamicObject o1 = BusinessDataServiceHelper.loadSingle(2900000000101L, "bcm_entitymembertree");
        o1.set("name", "Org one");
        SaveServiceHelper.save(new DynamicObject[] {o1});
        assertEquals("Org 1", MemberReader.findEntityMemberByNum("J29M", "O1").getName());
        // clear_all_like on model J29M's Entity dimension, in the shape the comment above names.
        assertEquals("message: ack 1", Launcher.run("message", CONSUMER, "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":"
                + "{\"cache_type\":\"DimMemberCache\",\"clear_type\":\"clear_all_like\",\"model\":\"J29M\",\"dim\":\"Entity\"}}").trim());
        // The same lookup as before now reaches the saved name.
        assertEquals("Org one", MemberReader.findEntityMemberByNum("J29M", "O1").getName());
    }
}

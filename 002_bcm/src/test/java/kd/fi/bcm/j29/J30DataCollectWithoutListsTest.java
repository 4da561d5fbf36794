/*
 * Runs dataCollect without org or template lists and reads back which org/template pairs it
 * queued. data appends the j29 rows to 001_bcm's report.json store and writes the copy. queued
 * runs the service, then lists every bcm_datacollect row as org id/template id/status.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J30: DataCollectMsService.dataCollect given no org or template list, on model M05 of 001_bcm's j26/report.json (T01 dispensed
 * to E1; E2 and the root Entity stored orgs too) with j29/J30_collectall.json: T02 dispensed to E2, T03 dispensed to none.
 */
class J30DataCollectWithoutListsTest {

    private static String data() throws Exception {
        // The path is relative to the working directory, so the tests expect to run from 002_bcm
        // with 001_bcm beside it.
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../001_bcm/src/test/resources/j26/report.json")),
                StandardCharsets.UTF_8));
        JSONObject add = JSON.parseObject(J29SectionStore.read("/j29/J30_collectall.json"));
        // Rows are appended to existing sections, not swapped in as J29SectionStore does. Every
        // key of the add file must already be a section of report.json, since getJSONArray gives
        // null for a missing one.
        add.keySet().forEach(k -> store.getJSONArray(k).addAll(add.getJSONArray(k)));
        Path copy = Paths.get("target", "j29-data", "J30_collectall.json");
        Files.createDirectories(copy.getParent());
        Files.write(copy, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return "data:" + copy;
    }

    private static String queued(String lists) throws Exception {
        Launcher.run("service", "DataCollectMsService", "dataCollect",
                "{\"model\":\"M05\",\"fy\":\"FY2024\",\"period\":\"M_M01\",\"scenario\":\"MRpt\"" + lists + "}", data());
        TreeSet<String> pairs = new TreeSet<>();
        // No filter, so every row of the table counts; the TreeSet sorts the triples and drops
        // duplicates, so the compare does not depend on query order.
        for (DynamicObject row : QueryServiceHelper.query("bcm_datacollect", "org.id,template.id,collectstatus", null)) {
            pairs.add(row.getLong("org.id") + "/" + row.getLong("template.id") + "/" + row.getString("collectstatus"));
        }
        return pairs.toString();
    }

    @Test
    void withNoListsEachDispensedTemplateIsQueuedForEachOrgItIsDispensedTo() throws Exception {
        // E1(71)/T01(51) and E2(79)/T02(52): the root and T03 (dispensed to none) are left out; each pair ready (5)
        assertEquals("[71/51/5, 79/52/5]", queued(""));
    }

    @Test
    void withAnOrgListAndNoTemplateListTheOrgsDispensedTemplatesAreQueued() throws Exception {
        // The org list travels as a JSON string holding an array: the request carries
        // "org":"[\"E2\"]".
        assertEquals("[79/52/5]", queued(",\"org\":\"[\\\"E2\\\"]\""));
    }
}

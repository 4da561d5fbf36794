package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J36: scheduled tasks, the message consumer and the operation services of 003_bcm/002_bcm. */
class J36BackgroundWorkTest {

    @Test
    void adjustLogTaskDeletesOnlyRecalculationLogsOlderThanTwoMonths() {
        assertEquals("task: done", Launcher.run("task", "kd.fi.bcm.business.adjust.task.AdjustOlapLogClearTask",
                J29Store.data("J36_adjustlog")).trim());
        List<Long> left = QueryServiceHelper.query("bcm_error_log", "id", null).stream().map(d -> d.getLong("id")).sorted()
                .collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(3600000000003L, 3600000000004L), left);
    }

    @Test
    void cacheClearMessageMakesTheNextReadSeeTheStore() {
        String data = J29Store.data("J36_model");
        assertEquals("J36A", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011", data).trim());
        DynamicObject model = BusinessDataServiceHelper.loadSingle(3600000000011L, "bcm_model");
        model.set("number", "J36B");
        SaveServiceHelper.save(new DynamicObject[] {model});
        assertEquals("J36A", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011").trim());

        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade",
                "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"clear_type\":\"clear_all_cache\",\"cache_type\":\"CommonCache\"}}").trim());
        assertEquals("J36B", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011").trim());
        // a message of no known type is discarded
        assertEquals("message: discard 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", "{\"sendMessage\":{}}")
                .replaceAll("(?s).*(message: \\w+ 1).*", "$1"));
    }

    @Test
    void rpaSkillCountsTheSchemeTasksOfItsWindow() {
        com.alibaba.fastjson.JSONObject out = com.alibaba.fastjson.JSON.parseObject(Launcher.run("skill",
                "kd.fi.bcm.business.integrationnew.api.ReportRpaDataAPI",
                "{\"skillNum\":\"bcm_rpa\",\"startTime\":\"2024-03-01 00:00:00\",\"endTime\":\"2024-03-31 23:59:59\"}",
                J29Store.data("J36_rpa")).trim().substring("result: ".length()));
        assertEquals(2, out.getIntValue("totalCount"));
        assertEquals(1, out.getIntValue("failCount"));
        assertEquals("bcm_rpa", out.getString("skillNum"));
        // runs of all time; the two org counts are SQL on the product's table (no tables in the stand-in)
        assertEquals("3", out.getJSONArray("data").getJSONObject(2).getString("value"));
    }

    @Test
    void operationServicesCompleteOnTheChosenRecords() {
        assertEquals("operation: taskcopy bcm_taskcopy [5]", Launcher.run("operation", "bcm_taskcopy", "taskcopy", "[{\"id\":5}]",
                "kd.fi.bcm.operation.TaskCopy").trim());
        assertEquals("operation: datacollect bcm_datacollect [5]", Launcher.run("operation", "bcm_datacollect", "datacollect", "[{\"id\":5}]",
                "kd.fi.bcm.operation.DataCollect").trim());
    }
}

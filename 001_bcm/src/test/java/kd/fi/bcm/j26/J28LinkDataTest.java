/*
 * Checks getLinkData, the add-in's drill into a cell's trace. link builds a request with Account
 * A1 and fixed scenario, year, period and currency, varying only entity and process, and sends it
 * through the dispatcher. The test first sees the no-trace and leaf-only messages. It then writes
 * a trace under EIRpt the way the collection does, runs the trace queue's last message on the same
 * store, and finds that trace when asking under IRpt.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.mq.MQFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/** J28: a cell's trace asked from the add-in (getLinkData) on model M05 of j26/report.json + j26/collect.json. */
class J28LinkDataTest {

    /**
     * Entity and Process are spliced into the JSON text unescaped, so they must be plain member
     * numbers.
     */
    private static String link(String entity, String process) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "getLinkData");
        params.put("param", JSON.parse("{\"modelId\":5,\"Entity\":\"" + entity + "\",\"Account\":\"A1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\","
                + "\"Period\":\"M_M01\",\"Currency\":\"CNY\",\"Process\":\"" + process + "\"}"));
        return JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params));
    }

    @Test
    void theCellsTraceIsFoundByItsMembersAlsoUnderTheOtherReportProcess() throws Exception {
        // j26/trace.json: M05's members leaves (only leaf combinations are traced)
        Path data = J08Data.join("../j26/report.json", "../j26/collect.json", "../j26/trace.json");
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
        // Before any trace is saved, a leaf combination answers with the message that no trace
        // exists for the data.
        assertEquals("当前数据不存在追溯信息。", JSON.parseObject(link("E1", "IRpt")).getString("message"));
        // Asking with the dimension root Entity instead of a leaf is refused with the message that
        // only detail combinations support the drill.
        assertEquals("只有明细维度组合对应数据支持联查。", JSON.parseObject(link("Entity", "IRpt")).getString("message"));
        // E1 A1's trace under EIRpt, written as the collection writes it (through the trace queue)
        DataTraceFrom from = new DataTraceFrom();
        from.setM("100");
        DataTraceFromItem item = new DataTraceFromItem();
        item.setS(1);
        item.setV("100");
        from.setDf(Collections.singletonList(item));
        Map<String, String> members = new HashMap<>();
        JSON.parseObject("{\"Entity\":\"E1\",\"Account\":\"A1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
                + "\"Currency\":\"CNY\",\"Process\":\"EIRpt\"}").forEach((k, v) -> members.put(k, (String) v));
        // Saving takes two steps on the service for model 5: a temporary save of the cell's
        // members and trace, then saveCellDataPremanent. The last bcm_queue message is consumed
        // afterwards, so the write completes through the queue.
        DataTrace2FromService service = new DataTrace2FromService(5L);
        service.saveCellDataTemp(members, from, 1);
        service.saveCellDataPremanent();
        List<Object> queue = MQFactory.get().getMessages("fi", "bcm_queue");
        // The message runs on the same data file the plugin was launched with, so the trace lands
        // in the store the next getLinkData reads.
        Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", String.valueOf(queue.get(queue.size() - 1)), "data:" + data);
        // asked under IRpt: not found there, found under EIRpt
        assertEquals("{\"data\":{\"dataTraceFromList\":[{\"s\":1,\"v\":\"100\"}],\"traceNum\":\"100\"},\"success\":true}", link("E1", "IRpt"));
    }
}

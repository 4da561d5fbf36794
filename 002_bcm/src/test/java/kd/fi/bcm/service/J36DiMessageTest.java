/*
 * The tests build the consumer's DI messages as the publishers named in the class comment do and
 * run them through Launcher.run. The run works against a JSON store file, which is read back
 * afterwards to check its tables. imported must run first: it resets the file from 001_bcm's
 * fixture, sends an import message that creates the scheme's tables, and returns the store with
 * source rows added. The caller must write that store back before sending the convert or batch
 * message. Each test uses its own file under target, so the tests do not share state.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * J36: the consumer's DI messages (MQCommonPublisher.publishDIDataIntegration, the IntegrateEntity as DIExecuteDetailPlugin
 * builds it; publishDIDataIntegrationBat) on DI scheme 32 of 001_bcm's j26/di-platform.json (E1, FY2024 M_M01, execute record 87).
 */
class J36DiMessageTest {

    /**
     * All ids and numbers are fixed to scheme 32's data; only the operation varies between import
     * and convert. The entity is byte-serialized and then JSON-encoded as intEntity. The store is
     * passed as a "data:" argument, which tells the consumer which file to read and write.
     */
    private static String message(DIOperationEnum operation, Path data) {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(8L, "M08");
        entity.setScene(82L, "MRpt");
        entity.setYear(83L, "FY2024");
        entity.setPeriod(84L, "M_M01");
        entity.setCurrency(0L, "");
        entity.putCustomParam("operation", operation);
        entity.putCustomParam("firstType", 2);
        entity.putCustomParam("executeId", 87L);
        // One org/scheme pair, E1 with DI02, so the message covers a single scheme run.
        entity.addOrgSchemePair(81L, "E1", 32L, "DI02");
        return Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", "{\"messageType\":\"Type_DIIntegration\",\"sendMessage\":{\"intEntity\":"
                + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(entity)) + "}}", "data:" + data).trim();
    }

    /** The store after an import message (the scheme's import and compare tables made), with the rows the platform copied in. */
    private static JSONObject imported(Path data, String rows) throws Exception {
        // createDirectories lets the copy work on a fresh target directory. REPLACE_EXISTING
        // resets the store on every run, so rows from an earlier run never reach the next import.
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("../001_bcm/src/test/resources/j26/di-platform.json"), data, StandardCopyOption.REPLACE_EXISTING);
        assertEquals("message: ack 1", message(DIOperationEnum.OpImport, data));
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // The exact _keys JSON pins both tables the import made: the import table keyed by fid and
        // fexecuteid, and its compare table keyed by fidnew.
        assertEquals("{\"t_di_32_1\":[\"fid\",\"fexecuteid\"],\"t_di_32_1_cp\":[\"fidnew\"]}", store.getJSONObject("_keys").toJSONString());
        // The rows are added to the returned object only; nothing reaches the file until the
        // caller writes it.
        store.put("di_32_1", JSON.parseArray(rows));
        return store;
    }

    @Test
    void aDiMessageImportsThenConvertsTheSourceRowsThroughTheSchemesMapping() throws Exception {
        Path data = Paths.get("target/j29-data/di.json");
        // One source row whose executeid 87 matches the execute record carried in the message.
        J29Store.write(data, imported(data, "[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"}]"));
        assertEquals("message: ack 1", message(DIOperationEnum.OpConvert, data));
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // the row mapped by combination rule 97 (1001 -> A1) into the compare table, the run done (3) and logged as step D
        JSONObject converted = store.getJSONArray("di_32_1_cp").getJSONObject(0);
        assertEquals("A1 401 12.5", converted.getString("account_t") + " " + converted.getLong("impid") + " " + converted.getDouble("amount_s"));
        assertEquals(3, store.getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
        // Index 1 is the second log entry; the check below expects it to carry the result and
        // step.
        JSONObject log = store.getJSONArray("di_isschemecollectlog").getJSONObject(1);
        // assertTrue is given the whole log entry as its message, so a failure shows every field
        // of the row.
        assertTrue("采集成功 D".equals(log.getString("result") + " " + log.getString("step")) && log.getString("error").contains("查询数据条数为:1"), log.toJSONString());
    }

    @Test
    void aBatchMessageConvertsOnlyTheRowsOfItsOwnWindowAndMarksItsBatchDone() throws Exception {
        // two imported rows, batches of one row (IntegrationMaxSize), batch 1 (offset 1) started as DIIntegrationService.batchDistribute saves it
        Path data = Paths.get("target/j29-data/dibat.json");
        JSONObject store = imported(data, "[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"},"
                + "{\"id\":402,\"executeid\":87,\"acct\":\"1001\",\"amount\":7.5,\"datafrom\":\"0\"}]");
        // A batch row with number 1 and mark m1, matching batchNumber and mark in paramMap, so the
        // consumer can find and update it.
        store.put("di_batchstatus", JSON.parseArray("[{\"id\":501,\"executeid\":87,\"mark\":\"m1\",\"batchnumber\":1,\"status\":\"1\"}]"));
        // With IntegrationMaxSize 1 each batch holds one row, so offset 1 selects the second
        // imported row (402) and skips 401.
        store.put("bcm_configsetting", JSON.parseArray("[{\"id\":502,\"number\":\"IntegrationMaxSize\",\"config\":\"1\",\"model\":0}]"));
        J29Store.write(data, store);
        // the message as batchDistribute publishes it
        Map<String, Object> content = new HashMap<>();
        Object[] kv = {"modelId", 8L, "modelName", "M08", "schemeId", 32L, "schemeName", "DI02", "currencyId", 0L, "currencyName", "", "sceneId", 82L,
                "sceneName", "MRpt", "fyId", 83L, "fyName", "FY2024", "periodId", 84L, "periodName", "M_M01", "orgId", 81L, "orgName", "E1"};
        // Walks the flat key/value array two entries at a time and casts each even entry to a key;
        // an odd-length array would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            content.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> param = new HashMap<>();
        Object[] pv = {"singlemetric", "amount", "textfield", "", "executeId", 87L, "offset", 1, "batchNumber", 1, "mark", "m1"};
        for (int i = 0; i < pv.length; i += 2) {
            param.put((String) pv[i], pv[i + 1]);
        }
        Map<String, Map<String, Object>> mqMap = new HashMap<>();
        mqMap.put("contentMap", content);
        mqMap.put("paramMap", param);
        // mqMap is byte-serialized and JSON-encoded in the same way as intEntity in message.
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", "{\"messageType\":\"Type_DIIntegrationBat\","
                + "\"sendMessage\":{\"mqMap\":" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(mqMap)) + "}}", "data:" + data).trim());
        store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // only the second row converted; batch 1 success (2) with its one row
        assertEquals("[402]", store.getJSONArray("di_32_1_cp").stream().map(r -> ((JSONObject) r).getString("impid")).collect(Collectors.toList()).toString());
        JSONObject batch = store.getJSONArray("di_batchstatus").getJSONObject(0);
        // Status and row count of batch 1 after the consumer handled it.
        assertEquals("2 1", batch.getString("status") + " " + batch.getString("datasize"));
    }
}

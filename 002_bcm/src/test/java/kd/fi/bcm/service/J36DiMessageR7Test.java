package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * J36: the consumer's DI integration message (MQCommonPublisher.publishDIDataIntegration), the IntegrateEntity as
 * DIExecuteDetailPlugin builds it, on DI scheme 32 of 001_bcm's j26r5/di.json (E1, FY2024 M_M01, execute record 87).
 */
class J36DiMessageR7Test {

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
        entity.addOrgSchemePair(81L, "E1", 32L, "DI02");
        return Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", "{\"messageType\":\"Type_DIIntegration\",\"sendMessage\":{\"intEntity\":"
                + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(entity)) + "}}", "data:" + data).trim();
    }

    @Test
    void aDiMessageImportsThenConvertsTheSourceRowsThroughTheSchemesMapping() throws Exception {
        Path data = Paths.get("target/j29r7-data/di.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("../001_bcm/src/test/resources/j26r5/di.json"), data, StandardCopyOption.REPLACE_EXISTING);
        assertEquals("message: ack 1", message(DIOperationEnum.OpImport, data));
        // the import made the scheme's import and compare tables
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        assertEquals("{\"t_di_32_1\":[\"fid\",\"fexecuteid\"],\"t_di_32_1_cp\":[\"fidnew\"]}", store.getJSONObject("_keys").toJSONString());
        // the row the platform copies into the import table, then the conversion message
        store.put("di_32_1", JSON.parseArray("[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"}]"));
        J29Store.write(data, store);
        assertEquals("message: ack 1", message(DIOperationEnum.OpConvert, data));
        store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // the row mapped by combination rule 97 (1001 -> A1) into the compare table, the run done (3) and logged as step D
        JSONObject converted = store.getJSONArray("di_32_1_cp").getJSONObject(0);
        assertEquals("A1 401 12.5", converted.getString("account_t") + " " + converted.getLong("impid") + " " + converted.getDouble("amount_s"));
        assertEquals(3, store.getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
        JSONObject log = store.getJSONArray("di_isschemecollectlog").getJSONObject(1);
        assertTrue("采集成功 D".equals(log.getString("result") + " " + log.getString("step")) && log.getString("error").contains("查询数据条数为:1"), log.toJSONString());
    }
}

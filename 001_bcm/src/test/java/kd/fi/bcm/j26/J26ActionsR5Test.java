package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;

/** J26 data integration (DI) and J28 add-in requests, round 5 (data j26r5/). */
class J26ActionsR5Test {

    @Test
    void diConversionMapsTheImportedRowsAndLogsTheCollectionAsSuccessful() throws Exception {
        // j26r5/di.json: DI scheme 32 (DI -> NG) with combination rule 97 (source acct 1001 -> Account A1), its import table t_di_32_1
        // holding execute record 87's row (as the integration platform copied it; key columns as the import table's DDL declared them)
        String data = J26Data.copy("j26r5/di.json");
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data, "param:modelId=8", "param:schemeId=32",
                "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84", "param:periodNumber=\"M_M01\"",
                "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "item:btn_turn");
        assertTrue(out.contains("showSuccessNotification: 转换完成。\npageCache.put: curStep = step2\n"), out);
        JSONObject store = J26Data.read(data);
        JSONArray logs = store.getJSONArray("di_isschemecollectlog");
        assertEquals(1, logs.size());
        JSONObject log = logs.getJSONObject(0);
        assertEquals("采集成功", log.getString("result"));
        assertEquals(87L, log.getLongValue("executerec"));
        // the conversion step ("D") read the one imported row and matched it through the combination rule
        assertEquals("D", log.getString("step"));
        assertTrue(log.getString("error").contains("查询数据条数为:1") && log.getString("error").contains("match times:{\"combine\":0}"), log.getString("error"));
        assertEquals(3, store.getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
    }
}

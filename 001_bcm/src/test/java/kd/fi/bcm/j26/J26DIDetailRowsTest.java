package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailQueryPlugin;

/** J26: the execute detail report's rows (j26/di.json: execute record 87 of DI scheme 32; j26/dirows.json: another execute's row, a second converted row). */
class J26DIDetailRowsTest {

    @Test
    void theReportListsTheExecutesImportedRowsThenTheConvertedRowsOfTheTracedRecord() throws Exception {
        String data = J26Data.copy("j26/di.json", "j26/dirows.json");
        String query = "query:" + DIExecuteDetailQueryPlugin.class.getName();
        // the import tab: execute 87's imported row, not execute 99's
        String out = detail(data, query);
        assertTrue(out.endsWith("row: {facct=1001, famount=12.5, fdatafrom=0}\n"), out);
        // linked from converted record 501: its two converted rows; on the export tab only the one that is its own trace
        out = detail(data, "param:linkId=501", query, "tabselect:tabap=tabpageap2", query);
        assertTrue(out.contains("row: {fidnew=501, facct_s=1001, faccount_t=A1, famount_s=12.5, fmsg=, fmatchingstatus=1}\n"
                + "row: {fidnew=502, facct_s=1001, faccount_t=A1, famount_s=2.5, fmsg=, fmatchingstatus=0}\n"), out);
        assertTrue(out.endsWith("row: {fidnew=501, faccount_t=A1, famount_sum_s=12.5, fmsg=, folapstatus=1}\n"), out);
    }

    @Test
    void theConvertTabOfAnExtendedSchemeListsAConvertedRowThatNoImportedRowBacks() throws Exception {
        // the scheme's source made the extended middle table (DI_MID_EX); import table t_di_32_1 keyed by fid and fexecuteid;
        // converted row 503 comes from no imported row
        String data = J26Data.copy("j26/di.json");
        JSONObject store = J26Data.read(data);
        store.getJSONArray("bcm_isproduct").getJSONObject(0).put("number", "DI_MID_EX");
        store.put("_keys", JSON.parseObject("{\"t_di_32_1\":[\"fid\",\"fexecuteid\"]}"));
        store.getJSONArray("di_32_1_cp").add(JSON.parseObject("{\"id\":503,\"executeid\":87,\"idnew\":503,\"impid\":403,\"traceid\":503,"
                + "\"acct_s\":\"1002\",\"account_t\":\"A2\",\"amount_s\":4,\"amount_sum_s\":4,\"msg\":\"\",\"matchingstatus\":\"0\",\"olapstatus\":\"0\"}"));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = detail(data, "tabselect:tabap=tabpageap1", "query:" + DIExecuteDetailQueryPlugin.class.getName());
        assertTrue(out.contains("row: {fidnew=501, ") && out.contains("row: {fidnew=503, "), out);
    }

    private static String detail(String data, String... steps) {
        String[] all = new String[10 + steps.length];
        String[] open = {"param:modelId=8", "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"",
                "param:periodId=84", "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87"};
        System.arraycopy(open, 0, all, 0, 10);
        System.arraycopy(steps, 0, all, 10, steps.length);
        return J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data, all);
    }
}

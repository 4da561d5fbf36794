/*
 * Presses the DI detail page's import, convert and export buttons in turn on one copied store,
 * then checks the cube cell and the collect log that the export leaves. Between import and
 * convert, the source table di_32_1 is overwritten by hand with one row for execute 87, so
 * conversion always works on that single known row. The store file is the only state shared
 * between the button runs. Each JSON edit must therefore be written back to the file before the
 * next detailPage call reads it.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26 DI export: a converted row written into the consolidation cube (j26/di-platform.json + j26/di-cube.json). */
class J26DIExportTest {

    @Test
    void aRowConvertedOntoEveryDimensionOfTheModelIsExportedIntoTheCube() throws Exception {
        // model M08 with the dimensions a consolidation cube holds (cube source DS8); scheme 32 maps acct 1001 to A1 (rule 97) and
        // gives ChangeType, InternalCompany, Entity, Currency and Process their default members
        String data = J26Data.copy("j26/di-platform.json", "j26/di-cube.json");
        J26ActionsTest.detailPage(data, "btn_import");
        JSONObject store = J26Data.read(data);
        // Replaces whatever import wrote in di_32_1 with row 401: account 1001, amount 12.5,
        // execute 87.
        store.put("di_32_1", JSON.parseArray("[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"}]"));
        // Written back as UTF-8 to the same path, because the next page run reads the file and not
        // this in-memory object.
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        J26ActionsTest.detailPage(data, "btn_turn");
        // converted as a whole: matched and ready for the cube
        JSONObject converted = J26Data.read(data).getJSONArray("di_32_1_cp").getJSONObject(0);
        // The converted row needs both flags true, matched and ready for the cube, before the
        // export is pressed.
        assertEquals(true, converted.getBoolean("matchingstatus"));
        assertEquals(true, converted.getBoolean("olapstatus"));
        assertTrue(J26ActionsTest.detailPage(data, "btn_export").contains("showSuccessNotification: 导出完成。\n"));
        store = J26Data.read(data);
        // The cell is compared as a parsed object, so key order plays no part. Account 1001
        // arrives as A1, and the amount 12.5 of row 401 lands in FMONEY.
        assertEquals(JSON.parseObject("{\"Account\":\"A1\",\"ChangeType\":\"CT\",\"Currency\":\"CNY\",\"Entity\":\"E1\",\"FMONEY\":12.50,\"InternalCompany\":\"ICNone\","
                + "\"Period\":\"M_M01\",\"Process\":\"IRpt\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\"}"), store.getJSONObject("_olap").getJSONArray("M08").getJSONObject(0));
        // the export step's log (the last)
        JSONArray logs = store.getJSONArray("di_isschemecollectlog");
        // size() - 1 selects the newest entry. On an empty list this index is -1 and the get
        // throws instead of returning null.
        JSONObject log = logs.getJSONObject(logs.size() - 1);
        assertEquals("E", log.getString("step"));
        assertEquals("采集成功", log.getString("result"));
        // Only the prefix is pinned: an integrated count of 1 for the single row.
        assertTrue(log.getString("error").startsWith("集成条数：1;"), log.getString("error"));
    }
}

/*
 * Runs EADataPushDBTask through Launcher with the arguments that task builds, checks what it
 * writes and reports, and then drives the push scheme list form. task puts the command and class
 * first, any head arguments such as the data path next, and the fixed push settings last. Those
 * settings are the field lists, the cube query over E1, A1, EIRpt and EC, the target table and
 * each company's currency. The refusal tests share no store; they set a cache key named after the
 * table, which the task treats as a running push.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.formplugin.intergration.EADataPushDBTask;
import kd.fi.bcm.formplugin.intergration.EaDataPushSchemQueryListPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J26: the data push task over two companies of model M01 (j26/push.json with the cube of j26/push-ec.json: E1 in CNY and USD,
 * E2 in USD, processes IRpt and RAdj), refused while its table is being pushed, and the push scheme list switched to another model
 * (j26/pushschemes-m2.json).
 */
class J26DataPushTest {

    /**
     * Column list shared by tableFieIdList and selectFieldList: six dimensions and the FMONEY
     * measure, in the same order for both.
     */
    private static final String FIELDS = "[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\",\"Currency\",\"FMONEY\"]";

    private static String[] task(String... head) {
        // The filter asks for Process EIRpt and Currency EC. The test expects each company's own
        // currency, taken from nodeCurrMap, where E1 maps to CNY and E2 to USD.
        String[] tail = {"tableFieIdList=" + FIELDS, "selectFieldList=" + FIELDS,
                "sql={\"_cubecatalog\":\"M01\",\"selector\":[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\",\"Currency\"],\"filter\":["
                        + "{\"p1\":\"Entity\",\"p2\":[\"E1\"]},{\"p1\":\"Account\",\"p2\":[\"A1\"]},{\"p1\":\"Process\",\"p2\":[\"EIRpt\"]},"
                        + "{\"p1\":\"Currency\",\"p2\":[\"EC\"]}],\"lazyFilter\":{},\"measures\":[],\"top\":-1}",
                "table=t_bcm_ea_M01_fact", "modelId=1", "DCCurrencyMap=\"{}\"", "nodeCurrMap=\"{\\\"E1\\\":\\\"CNY\\\",\\\"E2\\\":\\\"USD\\\"}\"",
                "orgEntityList=\"[\\\"E1\\\",\\\"E2\\\"]\""};
        // Order matters: task and the class name come first, then head, then tail. With no head,
        // as in the refusal tests, no data: argument is passed at all.
        List<String> args = new ArrayList<>();
        args.add("task");
        args.add(EADataPushDBTask.class.getName());
        args.addAll(java.util.Arrays.asList(head));
        args.addAll(java.util.Arrays.asList(tail));
        return args.toArray(new String[0]);
    }

    @Test
    void eachCompanyIsPushedInItsOwnCurrencyWithItsReportProcessNamedEIRpt() throws Exception {
        String data = J26Data.copy("j26/push.json", "j26/push-ec.json");
        // The first run fills the table. Its output is dropped so that the checked run is the
        // second one, on a table that already holds rows.
        Launcher.run(task("data:" + data));
        // pushed again on the same store: the table dropped and filled anew
        String out = Launcher.run(task("data:" + data));
        // the companies are pushed side by side; E1's USD cell and E2's RAdj cell are outside the filter
        assertTrue(out.contains("customdata: {success=true, message=数据导出成功,总数据:2,"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_ea_m01_fact");
        // The sorted entity names must be exactly E1 and E2: one row per company, with nothing
        // duplicated by the first run.
        assertEquals("[E1, E2]", rows.stream().map(r -> ((JSONObject) r).getString("entity")).sorted().collect(Collectors.toList()).toString(), out);
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            assertEquals("EIRpt", row.getString("process"));
            // E1 is stored in CNY with 12.5, and E2 in USD with 7, as nodeCurrMap gives. Any other
            // entity would fall into the USD branch and fail on its amount.
            assertEquals("E1".equals(row.getString("entity")) ? "CNY" : "USD", row.getString("currency"));
            assertEquals("E1".equals(row.getString("entity")) ? "12.5" : "7", row.getString("money"));
        }
    }

    @Test
    void aPushOfATableStillBeingPushedOnlySaysSo() {
        // the mark a running push of the table holds
        AppCacheServiceHelper.put("EA_TABLE_KEY_PREFIX_t_bcm_ea_M01_fact", "1", 1200);
        // With the busy mark set and no data argument, the first output must be the busy message
        // with success true and the time taken.
        String out = Launcher.run(task());
        assertTrue(out.startsWith("customdata: {success=true, message=该方案数据正在推送中，请稍后再试！,总共耗时:"), out);
    }

    @Test
    void aRefusedPushLeavesTheRunningPushsMarkSoTheNextIsRefusedToo() {
        // Sets the same busy mark as the test above. This test checks that a refused run leaves
        // the mark in place.
        AppCacheServiceHelper.put("EA_TABLE_KEY_PREFIX_t_bcm_ea_M01_fact", "1", 1200);
        // The refused run's output is dropped. What matters is that the mark survives it, so the
        // next run gets the same busy answer.
        Launcher.run(task());
        String out = Launcher.run(task());
        assertTrue(out.startsWith("customdata: {success=true, message=该方案数据正在推送中，请稍后再试！,总共耗时:"), out);
    }

    @Test
    void theSchemeListFollowsTheModelChosenAndKeepsItWhenCleared() throws Exception {
        // pushschemes-m2.json adds model 2's scheme EA03 beside model 1's EA01 and EA02.
        String data = J26Data.copy("j26-pushschemes.json", "j26/pushschemes-m2.json");
        // Lists the numbers three times: for model 1, after choosing model 2, and after clearing
        // the model.
        String out = J26Data.form("bcm_ea_datapushschemlist", EaDataPushSchemQueryListPlugin.class, data, "param:modelId=1", "field:model=bcm_model",
                "list:number", "set:model=2", "list:number", "set:model=", "list:number");
        // Choosing model 2 caches KEY_MODEL_ID and modelId as 2, and only then does the list show
        // EA03 alone.
        assertTrue(out.contains("pageCache.put: modelId = 1\nrow: {id=61, number=EA01}\nrow: {id=62, number=EA02}\n"
                + "pageCache.put: KEY_MODEL_ID = 2\npageCache.put: modelId = 2\nrow: {id=63, number=EA03}\n"), out);
        // the model cleared is put back
        assertTrue(out.endsWith("row: {id=63, number=EA03}\nsetValue: model = 2\nrow: {id=63, number=EA03}\n"), out);
    }
}

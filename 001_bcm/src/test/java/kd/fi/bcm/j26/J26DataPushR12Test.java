package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;


import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.formplugin.intergration.EADataPushDBTask;
import kd.fi.bcm.formplugin.intergration.EaDataPushSchemQueryListPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J26: the data push task refused while its table is being pushed, and the push scheme list switched to another model
 * (j26r12/pushschemes-m2.json).
 */
class J26DataPushR12Test {

    private static final String FIELDS = "[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\",\"Currency\",\"FMONEY\"]";

    private static String[] task(String... head) {
        String[] tail = {"tableFieIdList=" + FIELDS, "selectFieldList=" + FIELDS,
                "sql={\"_cubecatalog\":\"M01\",\"selector\":[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\",\"Currency\"],\"filter\":["
                        + "{\"p1\":\"Entity\",\"p2\":[\"E1\"]},{\"p1\":\"Account\",\"p2\":[\"A1\"]},{\"p1\":\"Process\",\"p2\":[\"EIRpt\"]},"
                        + "{\"p1\":\"Currency\",\"p2\":[\"EC\"]}],\"lazyFilter\":{},\"measures\":[],\"top\":-1}",
                "table=t_bcm_ea_M01_fact", "modelId=1", "DCCurrencyMap=\"{}\"", "nodeCurrMap=\"{\\\"E1\\\":\\\"CNY\\\",\\\"E2\\\":\\\"USD\\\"}\"",
                "orgEntityList=\"[\\\"E1\\\",\\\"E2\\\"]\""};
        List<String> args = new ArrayList<>();
        args.add("task");
        args.add(EADataPushDBTask.class.getName());
        args.addAll(java.util.Arrays.asList(head));
        args.addAll(java.util.Arrays.asList(tail));
        return args.toArray(new String[0]);
    }

    @Test
    void aPushOfATableStillBeingPushedOnlySaysSo() {
        // the mark a running push of the table holds
        AppCacheServiceHelper.put("EA_TABLE_KEY_PREFIX_t_bcm_ea_M01_fact", "1", 1200);
        String out = Launcher.run(task());
        assertTrue(out.startsWith("customdata: {success=true, message=该方案数据正在推送中，请稍后再试！,总共耗时:"), out);
    }

    @Test
    void theSchemeListFollowsTheModelChosenAndKeepsItWhenCleared() throws Exception {
        String data = J26Data.copy("j26-pushschemes.json", "j26r12/pushschemes-m2.json");
        String out = J26Data.form("bcm_ea_datapushschemlist", EaDataPushSchemQueryListPlugin.class, data, "param:modelId=1", "field:model=bcm_model",
                "list:number", "set:model=2", "list:number", "set:model=", "list:number");
        assertTrue(out.contains("pageCache.put: modelId = 1\nrow: {id=61, number=EA01}\nrow: {id=62, number=EA02}\n"
                + "pageCache.put: KEY_MODEL_ID = 2\npageCache.put: modelId = 2\nrow: {id=63, number=EA03}\n"), out);
        // the model cleared is put back
        assertTrue(out.endsWith("row: {id=63, number=EA03}\nsetValue: model = 2\nrow: {id=63, number=EA03}\n"), out);
    }
}

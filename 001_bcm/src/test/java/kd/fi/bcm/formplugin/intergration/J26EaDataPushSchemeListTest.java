package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J26: the data push scheme list opened from a push form (applied scheme 61): the applied scheme can't be deleted, another can; OK hands a scheme back. */
class J26EaDataPushSchemeListTest {

    private static String run(String data, String... steps) {
        String[] args = new String[6 + steps.length];
        args[0] = "form";
        args[1] = "bcm_ea_datapushschemlist";
        args[2] = EaDataPushSchemQueryListPlugin.class.getName();
        args[3] = "data:" + data;
        args[4] = "param:modelId=1";
        args[5] = "param:schemeId=\"61\"";
        System.arraycopy(steps, 0, args, 6, steps.length);
        return Launcher.run(args);
    }

    @Test
    void refusesToDeleteTheAppliedSchemeDeletesAnotherAndHandsOneBack() throws Exception {
        String data = J26Data.copy("j26-pushschemes.json");
        // a scheme's link hands it back as OK does
        String linked = run(data, "hyperlink:billlistap=number,bcm_ea_datapushschemdata:62");
        assertTrue(linked.contains("returnDataToParent: {") && linked.contains("schemeName=Year end") && linked.contains("schemeId=62"), linked);
        assertTrue(run(data, "item:btn_delete").endsWith("showTipNotification: 请选中一行再进行操作！\n"));
        assertTrue(run(data, "select:billlistap=bcm_ea_datapushschemdata:61", "item:btn_delete").endsWith("showTipNotification: 正在应用的方案应不允许删除！\n"));
        assertTrue(run(data, "select:billlistap=bcm_ea_datapushschemdata:62", "item:btn_delete").endsWith("showSuccessNotification: 方案删除成功！\n"));
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_ea_datapushschemdata").size());
        String out = run(data, "select:billlistap=bcm_ea_datapushschemdata:61", "item:btn_confirm");
        assertTrue(out.contains("returnDataToParent: {") && out.contains("schemeName=Monthly push") && out.contains("relattableprefix=t_bcm_ea_m01_fact"), out);
    }
}

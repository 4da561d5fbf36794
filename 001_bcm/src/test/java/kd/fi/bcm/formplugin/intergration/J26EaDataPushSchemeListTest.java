/*
 * Opens the push scheme list five times over one shared data file, always with model 1 and applied
 * scheme 61. Each run takes its own steps and returns its log. A scheme goes back to the caller
 * either through its number link (62) or through selection plus confirm (61). Delete is tried
 * three ways: with nothing selected, on the applied scheme, and on another scheme. Because every
 * run writes to the same file, the one delete that succeeds (62) runs last, and the final count of
 * 1 proves it removed exactly one scheme.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J26: the data push scheme list as the push form opens it (applied scheme 61): a scheme's link or OK hands it back; the applied
 * scheme can't be deleted, another can.
 */
class J26EaDataPushSchemeListTest {

    private static final String LIST = "bcm_ea_datapushschemlist";
    private static final Class<?> PLUGIN = EaDataPushSchemQueryListPlugin.class;

    @Test
    void handsASchemeBackAndDeletesAnyButTheAppliedOne() throws Exception {
        String data = J26Data.copy("j26-pushschemes.json");
        String model = "param:modelId=1";
        // The applied scheme id is passed as a quoted JSON string. Marking 61 as applied is what
        // makes its delete below end in a tip rather than a success.
        String applied = "param:schemeId=\"61\"";
        String linked = J26Data.form(LIST, PLUGIN, data, model, applied, "hyperlink:billlistap=number,bcm_ea_datapushschemdata:62");
        assertTrue(linked.contains("returnDataToParent: {") && linked.contains("schemeName=Year end") && linked.contains("schemeId=62"), linked);
        // Confirming a selected row returns the whole scheme, including its relattableprefix, not
        // only its name and id.
        String confirmed = J26Data.form(LIST, PLUGIN, data, model, applied, "select:billlistap=bcm_ea_datapushschemdata:61", "item:btn_confirm");
        assertTrue(confirmed.contains("schemeName=Monthly push") && confirmed.contains("relattableprefix=t_bcm_ea_m01_fact"), confirmed);
        // With no row selected, delete stops at the "select a row first" tip and the data stays as
        // it was.
        assertTrue(J26Data.form(LIST, PLUGIN, data, model, applied, "item:btn_delete").endsWith("showTipNotification: 请选中一行再进行操作！\n"));
        assertTrue(J26Data.form(LIST, PLUGIN, data, model, applied, "select:billlistap=bcm_ea_datapushschemdata:61", "item:btn_delete")
                .endsWith("showTipNotification: 正在应用的方案应不允许删除！\n"));
        assertTrue(J26Data.form(LIST, PLUGIN, data, model, applied, "select:billlistap=bcm_ea_datapushschemdata:62", "item:btn_delete")
                .endsWith("showSuccessNotification: 方案删除成功！\n"));
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_ea_datapushschemdata").size());
    }
}

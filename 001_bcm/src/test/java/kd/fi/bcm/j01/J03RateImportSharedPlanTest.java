/*
 * Runs rate imports through ExchangeRateMaintainImportPlugin: the import form the rate page opens,
 * a plan whose rates are shared across scenarios, and an override import with nothing to update.
 * Import runs hand the plug-in a JSON array of rows built by J01ActionsTest.rate, and the
 * transcript reports each refused row by its index.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;

/** J3 rate import: the rate page opens the import with its plug-in; a rate plan sharing its rates across scenarios; an update import of a rate not stored
 * (a class of its own: the shared plan test counts every rate in the store). */
class J03RateImportSharedPlanTest {
    /**
     * Used both as the plug-in class the launcher runs and as the class name the import form must
     * list.
     */
    private static final String IMPORT = ExchangeRateMaintainImportPlugin.class.getName();

    @Test
    void j03TheRatePageOpensTheImportWithTheRateImportPlugInOfItsModel() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        String out = J03RateEntryTest.page(data, "app:bcm", "item:btn_import");
        // endsWith: opening the import form is the last thing the click does, and its plug-in list
        // carries the model id 7101.
        assertTrue(out.endsWith("showForm: bos_importstart {BillFormId=bcm_exchagerate, ListName=汇率管理, modelid=7101, plugins=[{Type=0, _Type_=Plugin, "
                + "ClassName=" + IMPORT + ", Enabled=true, rowKey=null, modelid=7101}], BcmModelId=7101, ServiceAppId=cm}\n"), out);
    }

    @Test
    void j03APlanSharingItsScenariosTakesRatesOfTheSharedScenarioOnceForAllAndRefusesOthers() throws Exception {
        // j01/share_rateplan.json: the preset rate plan shares its rates among the scenarios listed, ARpt only
        String out = Launcher.run(J01Data.copyWithExtra("/j01/share_rateplan.json"), "import", IMPORT, "bcm_exchagerate",
                "[" + J01ActionsTest.rate("USD", "CNY", 7.1) + "," + J01ActionsTest.rate("USD", "CNY", 7.2).replace("MRpt", "ARpt") + "]");
        // Row 0, still under MRpt, is refused as outside the shared scenarios.
        assertTrue(out.contains("row 0: [导入情景不在此共享情景中，无法导入。]\n"), out);
        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_exchagerate", "scene,periodend,entity.number", null);
        assertEquals(1, stored.size());
        // kept as the plan's shared rate, under no scenario
        assertNull(stored.get(0).get("scene"));
        // periodend comes back at scale 4, so 7.2 prints as 7.2000.
        assertEquals("7.2000 RatePreset", stored.get(0).getBigDecimal("periodend") + " " + stored.get(0).getString("entity.number"));
    }

    @Test
    void j03AnUpdateImportOfARateNotStoredIsRefused() throws Exception {
        String data = J01Data.copyWithExtra();
        // importtype=override asks to update stored rates; with no rate stored the row is refused.
        String out = Launcher.run(data, "import", IMPORT, "bcm_exchagerate", "[" + J01ActionsTest.rate("USD", "CNY", 7.1) + "]", "importtype=override");
        assertTrue(out.contains("row 0: [未找到匹配记录不更新。]\n"), out);
        // The refusal leaves the store without any rate array.
        assertNull(J01Data.store(data).get("bcm_exchagerate"));
    }
}

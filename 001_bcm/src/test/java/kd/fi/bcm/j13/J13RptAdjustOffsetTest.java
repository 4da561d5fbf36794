/*
 * Opens the offset-entry sheet with the serialized adjustment and the parameters the adjustment
 * list passes to it, then presses save. The sheet's header must be drawn. Saving must be refused
 * because there are no entries, and nothing may be stored under bcm_rptadjust.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J13: the offset-entry draft of a new adjustment, opened with what the adjustment list hands it. */
class J13RptAdjustOffsetTest {

    @Test
    void draftIsDrawnAndAnAdjustmentWithoutEntriesIsNotSaved() throws Exception {
        Path data = J13Data.copy("adjustlist.json");
        // The adjustment is in status "0" with journal type 1 and no linkage; the page reads it
        // back from the adjust_model parameter.
        AdjustModel adjust = new AdjustModel();
        adjust.setModelId(1001L);
        adjust.setScenarioId(1201L);
        adjust.setYearId(1301L);
        adjust.setPeriodId(1401L);
        adjust.setStatus("0");
        adjust.setJournaltype(1);
        adjust.put("isIncludeLinkage", false);
        // The serialized form is quoted so it goes in as text; the parameter names, perioId
        // included, are the ones the plugin reads.
        String out = Launcher.run("form", "bcm_adjustoffset_entry", "kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin", "data:" + data, "app:bcm",
                "param:adjust_model=\"" + ObjectSerialUtil.toByteSerialized(adjust) + "\"", "param:KEY_MODEL_ID=\"1001\"", "param:model=1001",
                "param:modelNumber=\"M01\"", "param:scenarioId=1201", "param:yearId=1301", "param:perioId=1401", "param:cslscheme=1101",
                "param:process=\"ERAdj\"", "param:bussnesstype=\"ERAdj\"", "param:number=\"ADJ01\"", "param:name=\"Elimination\"", "param:mergeid=1501",
                "param:templatecatalog=0", "param:balancetype=\"1\"", "param:maxgroup=0", "param:selectedNodeId=\"1501\"", "item:btn_save");
        // Row 0, column 14 holding 备注 shows the draft sheet was drawn before save ran.
        assertTrue(out.contains("adjustreport.updataValue[[{r=0, c=14, v=备注}]]"), out);
        assertTrue(out.contains("exception: kd.bos.exception.KDBizException: 没有分录数据，请检查。"), out);
        // No bcm_rptadjust key in the data file afterwards means the refused save wrote nothing.
        assertFalse(J13Data.read(data).containsKey("bcm_rptadjust"));
    }
}

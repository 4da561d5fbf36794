package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin;

/** Client events and SQL the launcher's host stand-in hands the project. */
class LauncherEventsTest {

    /** Cells typed into the offset draft's spread reach the page's listeners: the row is numbered and the draft has an entry to save. */
    @Test
    void typedCellsOfTheOffsetDraftReachItsListeners() throws Exception {
        AdjustModel adjust = new AdjustModel();
        adjust.setModelId(1001L);
        adjust.setScenarioId(1201L);
        adjust.setYearId(1301L);
        adjust.setPeriodId(1401L);
        adjust.setStatus("0");
        adjust.setJournaltype(1);
        adjust.put("isIncludeLinkage", false);
        String out = Launcher.run("form", "bcm_adjustoffset_entry", RptAdjustOffsetPlugin.class.getName(), LauncherDataTest.copy("stubsr4/adjust"), "app:bcm",
                "param:adjust_model=\"" + ObjectSerialUtil.toByteSerialized(adjust) + "\"", "param:KEY_MODEL_ID=\"1001\"", "param:model=1001",
                "param:modelNumber=\"M01\"", "param:scenarioId=1201", "param:yearId=1301", "param:perioId=1401", "param:cslscheme=1101",
                "param:process=\"ERAdj\"", "param:bussnesstype=\"ERAdj\"", "param:number=\"ADJ01\"", "param:name=\"Elimination\"", "param:mergeid=1501",
                "param:templatecatalog=0", "param:balancetype=\"1\"", "param:maxgroup=0", "param:selectedNodeId=\"1501\"",
                "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[3]}",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":14,\"v\":\"Typed\"},{\"r\":0,\"c\":14,\"v\":\"X\"}]}", "item:btn_save");
        assertTrue(out.contains("adjustreport.updataValue[[{r=1, c=0, v=G1}, {r=1, c=1, v=01}]]"), out);
        assertTrue(out.contains("pageCache.put: spread_selector = "), out);
        assertTrue(out.contains("adjustreport.getSpreadJson[{callback=invokeAction, invokemethod=actionSave}]"), out);
        assertFalse(out.contains("没有分录数据"), out);
    }
}

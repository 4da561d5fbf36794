/*
 * Drives the offset template page as a child of an offset entry page, types one value into the
 * template sheet, answers the add-to-entries confirmation, and checks the run's output. The
 * parent's state is handed in as launcher arguments: the draft model built first goes into its
 * adjust_model parameter, and its selection into its page cache, both serialized. The assertions
 * then look, in order, for one inserted row in the parent's sheet, that row's cell values, and an
 * emptied typed-value cache on the template page.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

/**
 * J13: the offset template page (RptAdjustOffsetTemplatePlugin) under a live offset entry page (RptAdjustOffsetPlugin, a new draft of model 1
 * with Entity and Account in its sheet, its header cell selected), on the data of J13OffsetSheetsTest's template tab (T01 of C01).
 */
class J13OffsetTemplateEntryTest {

    /**
     * A value typed into the template tab (8 in B4, the ANone row) and the "add to the entries" confirmation answered Yes: the entry page gets
     * it as a new row under its selection (C01, ANone, 8.00 on the credit side and as the amount, "手工分录", source 3), the tab's typed values
     * are cleared.
     */
    @Test
    void typedTemplateValueBecomesARowOfTheEntryPage() throws Exception {
        // A new draft (status "0") of model 1 for scenario 221, year 231 and period 241, the same
        // ids the param and parentparam entries below pass, so the page and its parent describe
        // the same view.
        AdjustModel draft = new AdjustModel();
        draft.setModelId(1L);
        draft.setScenarioId(221L);
        draft.setYearId(231L);
        draft.setPeriodId(241L);
        draft.setStatus("0");
        draft.setJournaltype(1);
        draft.put("isIncludeLinkage", false);
        // Each row holds the id, number and member entity of one spread dimension; the loop turns
        // row i into an entry with seq i + 1, so Entity is 1 and Account 2.
        String[][] spread = {{"31", "Entity", "bcm_entitymembertree"}, {"32", "Account", "bcm_accountmembertree"}};
        for (int i = 0; i < spread.length; i++) {
            Dimension dim = new Dimension();
            dim.setId(Long.parseLong(spread[i][0]));
            dim.setNumber(spread[i][1]);
            dim.setName(spread[i][1]);
            dim.setDataEntityNumber("bcm_dimension");
            dim.setMemberEntityNumber(spread[i][2]);
            // The entry is built on the draft and also added to the draft's list, so the
            // serialized draft carries both dimensions.
            SpreadDimensionEntry entry = new SpreadDimensionEntry(draft);
            entry.setSeq(i + 1);
            entry.setDimension(dim);
            entry.setNumber(spread[i][1]);
            draft.getSpreadDimensionEntries().add(entry);
        }
        // Both the draft and the parent's SpreadSelector go through
        // ObjectSerialUtil.toByteSerialized: the draft as a quoted string parameter, the selector
        // as a cache value.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjustoffset_template", RptAdjustOffsetTemplatePlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "adjtree.json", "adjtab.json"), "app:bcm", "cache:selectOrgId=102",
                "parentplugin:" + RptAdjustOffsetPlugin.class.getName(), "parentform:bcm_adjustoffset_entry", "parentapp:bcm",
                "parentparam:adjust_model=\"" + ObjectSerialUtil.toByteSerialized(draft) + "\"", "parentfield:model=bcm_model", "parentfield:entity=bcm_entitymembertree",
                "parentcache:entryOrgId=102", "parentcache:spread_selector=" + ObjectSerialUtil.toByteSerialized(new SpreadSelector(0, 3, 0, 3))));
        // Every one of these parameters is added twice, once for the template page and once for
        // its parent, so both pages read the same model, scheme, scenario, year and period.
        for (String param : new String[] {"KEY_MODEL_ID=\"1\"", "model=1", "cslscheme=3", "scenarioId=221", "yearId=231", "perioId=241"}) {
            args.add("param:" + param);
            args.add("parentparam:" + param);
        }
        // The spread step writes 8 at row 3, column 1 (zero-based, so B4). The confirm step
        // answers addEntry_comfirm with Yes, which is what sends the value to the parent.
        args.addAll(Arrays.asList("param:selectOrgId=102", "param:bussinessType=ERAdj", "parentparam:process=\"ERAdj\"", "parentparam:bussnesstype=\"ERAdj\"",
                "parentparam:mergeid=101", "parentparam:number=\"ADJ01\"", "parentparam:name=\"Elimination\"", "parentparam:templatecatalog=0",
                "parentparam:selectedNodeId=\"101\"", "parentparam:opentype=\"erpt\"", "parentparam:balancetype=\"1\"", "parentparam:maxgroup=0",
                "closed:querylinktmpl=\"80\"", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":3,\"c\":1,\"v\":8}]}", "confirm:addEntry_comfirm=Yes"));
        // Launcher.run returns the whole run's output as one string; every check below searches
        // it.
        String out = Launcher.run(args.toArray(new String[0]));
        // Position of the parent's insertRow call; the later searches start from it, so they pass
        // only if the value update and cache clearing come after the insert.
        int added = out.indexOf("parent.client.invokeControlMethod: adjustreport.insertRow[{status=true, data=[1]}]\n");
        assertTrue(added > 0, out);
        // Row 1 is the inserted row. Column 3 gets C01, column 4 ANone, columns 10 and 11 the
        // amount 8.00, column 2 the source text and column 13 the value 3; the other listed cells
        // are set to null.
        assertTrue(out.indexOf("parent.client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=10, v=8.00}, {r=1, c=8, v=null}, {r=1, c=6, v=null}, "
                + "{r=1, c=4, v=None|ANone}, {r=1, c=2, v=手工分录}, {r=1, c=13, v=3}, {r=1, c=11, v=8.00}, {r=1, c=9, v=null}, {r=1, c=7, v=null}, "
                + "{r=1, c=5, v=null}, {r=1, c=3, v=Company A|C01}]]\n", added) > 0, out);
        // An empty adjustSpreadDataCache after the insert shows that the template tab's typed
        // values were dropped.
        assertTrue(out.indexOf("pageCache.put: adjustSpreadDataCache = {}\n", added) > 0, out);
    }
}

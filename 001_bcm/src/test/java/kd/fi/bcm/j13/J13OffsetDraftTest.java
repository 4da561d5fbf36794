/*
 * Exercises the offset entry draft page through static helpers of kd.fi.bcm.j08 test classes,
 * reached by reflection. model1001 gives a model store, offsetDraft opens a new draft on a store,
 * and savedEntryPage opens a stored entry, here 2601, on a joined store. Each test passes launcher
 * steps such as spread edits, cell selection and toolbar items, then checks the output's tail and
 * sometimes the store. In the checks on shown forms, the adjust_model parameter is masked to X, so
 * the comparison ignores its value.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.j08.J08Data;

/**
 * J13 (AbstractRptAdjustDraftBasePlugin, through RptAdjustOffsetPlugin): the entry draft's linkage view, its source page, the clearing of
 * every group, the change of journal type and two refusals before an action. The page is opened as j08's J13OffsetSheetsTest.offsetDraft and J13OffsetRecollectTest.savedEntryPage open it
 * (package-private there, reached by reflection).
 */
class J13OffsetDraftTest {

    /**
     * The parameter types must match the declaration exactly, for example long.class for 2601L.
     * setAccessible opens the package-private method, and the null receiver works because the
     * method is static.
     */
    private static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("kd.fi.bcm.j08." + cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Path model1001() throws Exception {
        return (Path) call("J13OffsetSheetsTest", "model1001", new Class<?>[0]);
    }

    /**
     * The steps travel as one String[] argument, matching the declared array parameter.
     */
    private static String draft(Path data, String... steps) throws Exception {
        return (String) call("J13OffsetSheetsTest", "offsetDraft", new Class<?>[] {Path.class, String[].class}, data, steps);
    }

    /** btn_viewlinkage on a new draft: no linkage entry to show. */
    @Test
    void draftWithoutLinkageSaysSo() throws Exception {
        assertTrue(draft(model1001(), "item:btn_viewlinkage").endsWith("showTipNotification: 当前分录不存在联动分录。\n"));
    }

    /** btn_createlinkage on a draft never saved: refused until it is saved. */
    @Test
    void linkageOfAnUnsavedDraftRefused() throws Exception {
        assertTrue(draft(model1001(), "item:btn_createlinkage").endsWith("showTipNotification: 请先保存该分录。\n"));
    }

    /** btn_adddiffentry on saved entry 2601 after its debit is typed anew: refused until saved, and the page offers to save. */
    @Test
    void rateDifferenceOfAChangedEntryWantsItSavedFirst() throws Exception {
        // The joined store adds entry 2601 from recollect.json and its process from
        // viewadjust.json to the model store.
        Path data = J08Data.join("../../../../" + model1001(), "../j13/recollect.json", "../j13/viewadjust.json");
        String out = (String) call("J13OffsetRecollectTest", "savedEntryPage", new Class<?>[] {Path.class, long.class, String[].class}, data, 2601L,
                new String[] {"spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":9,\"v\":20}]}", "item:btn_adddiffentry"});
        // The tip is followed by a save confirm that carries callback id
        // save_comfirm_adddiffentry.
        assertTrue(out.endsWith("showTipNotification: 分录有了修改，请先保存。\nshowConfirm: 分录发生了变化，是否进行保存？ [save_comfirm_adddiffentry]\n"), out);
    }

    /** btn_clearallgroup: two typed lines, the first grouped by hand (G1); clearing every group empties the group cell of each line below the header. */
    @Test
    void everyGroupCleared() throws Exception {
        // Two lines are typed: row 1 with 100 at column 9 and row 2 with 100 at column 10, both
        // with E02 and 1001 in columns 3 and 4.
        String out = draft(model1001(), "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"E02\"},{\"r\":2,\"c\":4,\"v\":\"1001\"},{\"r\":2,\"c\":10,\"v\":100}]}",
                "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[3]}", "item:btn_group", "item:btn_clearallgroup");
        // Grouping by hand writes G1 into column 0 of selected row 1.
        assertTrue(out.contains("client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=0, v=G1}]]\n"), out);
        // lastIndexOf finds the final update, which nulls column 0 of both typed lines and must
        // come after the grouping tip.
        int cleared = out.lastIndexOf("client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=0, v=null}, {r=2, c=0, v=null}]]\n");
        assertTrue(cleared > out.indexOf("showSuccessNotification: 分组设置完成。\n"), out);
        // Clearing ends by marking the page changed, modifyStatus 1, right after its tip.
        assertTrue(out.endsWith("showSuccessNotification: 清除分组完成。\npageCache.put: modifyStatus = 1\n"), out);
    }

    /**
     * Wraps a single step in an array to open entry 2601.
     */
    private static String savedEntryPage(Path data, String step) throws Exception {
        return (String) call("J13OffsetRecollectTest", "savedEntryPage", new Class<?>[] {Path.class, long.class, String[].class}, data, 2601L, new String[] {step});
    }

    /** btn_normal_to_year on saved entry 2601 (a normal one): stored as continued by year (4), the buttons swapped; btn_continue_to_normal turns it back (1). */
    @Test
    void savedEntryContinuedByYearAndBackToNormal() throws Exception {
        Path data = J08Data.join("../../../../" + model1001(), "../j13/recollect.json", "../j13/viewadjust.json");
        String out = savedEntryPage(data, "item:btn_normal_to_year");
        // Year continuation hides both normal-to buttons, shows continue-to-normal and sets
        // journaltype 4.
        assertTrue(out.contains("setVisible: [btn_normal_to_period, btn_normal_to_year] = false\nsetVisible: [btn_continue_to_normal] = true\n"
                + "setValue: journaltype = 4\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 变更成功\n"), out);
        // The stored entry 2601 now has journaltype "4".
        assertTrue("4".equals(J08Data.read(data).getJSONArray("bcm_rptadjust").stream().map(com.alibaba.fastjson.JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == 2601L).findFirst().get().getString("journaltype")), out);
        // The second run reads the store the first one changed, so it starts from year
        // continuation and returns to 1.
        out = savedEntryPage(data, "item:btn_continue_to_normal");
        assertTrue(out.contains("setVisible: [btn_continue_to_normal] = false\nsetValue: journaltype = 1\n") && out.endsWith("showSuccessNotification: 变更成功\n"), out);
    }

    /** btn_viewlinkage on saved entry 2601 holding a linkage line (entry source 2, j13/linkage-adjustline.json): the page above opens the linkage page of it. */
    @Test
    void savedEntryWithALinkageLineOpensItsLinkagePage() throws Exception {
        Path data = J08Data.join("../../../../" + model1001(), "../j13/recollect.json", "../j13/viewadjust.json", "../j13/linkage-adjustline.json");
        String out = savedEntryPage(data, "item:btn_viewlinkage");
        // The search starts before the final newline, so the substring is the last output line;
        // for "a\nb\n" it gives "b\n".
        String shown = out.substring(out.lastIndexOf('\n', out.length() - 2) + 1).replaceAll("adjust_model=[A-Za-z0-9+/=]+", "adjust_model=X");
        // The linkage page opens with isLinkPage=true, frompage=editpage and opentype erpt.
        assertTrue(shown.equals("parent.showForm: bcm_adjustoffset_entry {cslscheme=1101, periodId=1401, pageNumber=bcm_adjustoffset_entry, mergeid=1501, "
                + "multiplecurrency=0, frompage=editpage, adjust_model=X, templatecatalog=0, KEY_SCENARIO_ID=1201, KEY_MODEL_ID=1001, isLinkPage=true, "
                + "inputMode=debit, model=1001, opentype=erpt, yearNum=FY2026}\n"), shown);
    }

    /**
     * btn_viewadjust on saved entry 2601 (j13/recollect.json, its process ERAdj in j13/viewadjust.json): the page above opens the
     * entry's own page, as an elimination (opentype elim), with its model, scenario and merge node.
     */
    @Test
    void savedEntryOpensItsSourcePage() throws Exception {
        Path data = J08Data.join("../../../../" + model1001(), "../j13/recollect.json", "../j13/viewadjust.json");
        String out = savedEntryPage(data, "item:btn_viewadjust");
        String shown = out.substring(out.lastIndexOf('\n', out.length() - 2) + 1).replaceAll("adjust_model=[A-Za-z0-9+/=]+", "adjust_model=X");
        // The entry's own page opens as an elimination: opentype elim, process ERAdj,
        // isLinkPage=false and merge node 1501.
        assertTrue(shown.equals("parent.showForm: bcm_adjustoffset_entry {isLinkPage=false, process=ERAdj, mergeid=1501, multiplecurrency=0, adjust_model=X, "
                + "maxgroup=0, templatecatalog=0, model=1001, KEY_SCENARIO_ID=1201, KEY_MODEL_ID=1001, opentype=elim}\n"), shown);
    }
}

/*
 * Period-page rules run through the launcher. Each test copies the base data with fixture files,
 * drives the bcm_periodsetting form with model 7101, FY2026, MRpt and January, and checks the
 * captured output and the stored period records. rootPage is the common route: it chooses the root
 * Entity and declares the tree entry's columns so that shown rows list their fields. choosePeriod
 * and the first test pick a single org instead. In the root tree before any expansion, row 0 is
 * Entity, row 1 RateEntity and row 2 E01.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/**
 * J4 period page rule: an org the model does not hold is cleared with a tip, and no org tree is left.
 * <p>
 * J4 period page rule: an org that does not consolidate in the period chosen is named and cleared, unless CM030 keeps it.
 * <p>
 * J4 period page with the tree of a non-leaf org: the root Entity chosen, its tree holds RateEntity and E01.
 * <p>
 * J4 period page for a user who manages no model: orgs the user has no member permission on are left out of the tree; a period never opened is not closed.
 * <p>
 * J4 period page: an org whose only child ended before the period shows no children when expanded.
 * <p>
 * J4 period page: a data period already open is not opened again; a rate org gets no adjustment period.
 * <p>
 * J4: the root's data period closed for all orgs below it closes theirs, grandchildren too; one closed already is named in a tip.
 * <p>
 * J4: the org picker of the period page opens only once year, scenario and period are given, and then with them.
 */
class J04PeriodTest {
    /**
     * X01 belongs to model 7102, so choosing it on a 7101 page is refused.
     */
    @Test
    void j04AnOrgOfAnotherModelIsClearedWithATip() throws Exception {
        // j01/otherorg.json: X01 (9861), an org of model 7102; the page steps as J03RateEntryTest.openPeriod
        String out = Launcher.run(J01Data.copyWithExtra("/j01/otherorg.json"), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:9861", "show:entity", "show:treeentryentity");
        // The tip that the org is not in the current system comes straight before entity is set to
        // null.
        assertTrue(out.contains("showTipNotification: 当前体系不存在该组织，已重置清空，请重新选择。\nsetValue: entity = null\n"), out);
        // the clearing raises the page's own change handler again (tree reloaded, rowIndex dropped twice), leaving no org
        assertTrue(out.endsWith("pageCache.remove: rowIndex\npageCache.remove: rowIndex\nshow: entity = null\nshow: treeentryentity = []\n"), out);
    }

    /**
     * Runs the page once with E01 chosen in January, then changes the period to February, and
     * returns the output ending with the shown entity.
     */
    private static String choosePeriod(String data) throws Exception {
        // org E01 (j01/orgs.json) chosen for January, then February, where j01/nomerge.json has it not consolidated under Entity; the page's
        // steps as J04AdjustPeriodTest takes them
        return Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:entity=bcm_entitymembertree:9801",
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M02"), "show:entity");
    }

    @Test
    void j04AnOrgNotConsolidatedInTheChosenPeriodIsNamedAndClearedUnlessCm030KeepsIt() throws Exception {
        // Without cm030.json, the change to February names E01 in a tip and clears it.
        String cleared = choosePeriod(J01Data.copyWithExtra("/j01/orgs.json", "/j01/nomerge.json"));
        // E01 is named in the tip as Sub 1.
        assertTrue(cleared.contains("showTipNotification: Sub 1,在此期间不参与合并。\nsetValue: entity = null\n"), cleared);
        // Ending with entity null shows that nothing chose an org again after the clearing.
        assertTrue(cleared.endsWith("show: entity = null\n"), cleared);
        // With cm030.json added, the same tip appears but E01 stays chosen.
        String kept = choosePeriod(J01Data.copyWithExtra("/j01/orgs.json", "/j01/nomerge.json", "/j01/cm030.json"));
        assertTrue(kept.contains("showTipNotification: Sub 1,在此期间不参与合并。\n"), kept);
        // Id 9801 in the shown entity means E01 was kept.
        assertTrue(kept.contains("show: entity = bcm_entitymembertree{id=9801, "), kept);
    }

    /**
     * Builds and runs the period page on the root org Entity, applying the caller's steps in order
     * after the common setup.
     */
    static String rootPage(String data, String... steps) throws Exception {
        // j01/orgs.json adds E01; the entry's columns declared as the form's metadata gives them
        List<String> args = new ArrayList<>(Arrays.asList(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree"));
        // Each name=type pair becomes a field declaration on treeentryentity, so every shown row
        // prints these columns.
        for (String column : ("id=long pid=long seq=int isgroupnode=boolean number=text name=text longnumber=text memberid=long level=int isleaf=text "
                + "isexchangerate=boolean datastatus=text entrystatus=text executeaction=text operator=bos_user optime=date").split(" ")) {
            args.add("field:treeentryentity." + column);
        }
        args.addAll(Arrays.asList("set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "Entity")));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /**
     * Expanding row 1, RateEntity, loads its child RatePreset into the tree.
     */
    @Test
    void j04AnExpandedOrgShowsItsChildrenWithTheirPeriodStatus() throws Exception {
        String out = rootPage(J01Data.copyWithExtra("/j01/orgs.json"), "expand:treeentryentity=1", "show:treeentryentity");
        // Only the last shown tree counts, the one after the expansion.
        String rows = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // RatePreset (a rate org: entry status D) below RateEntity, as the fourth row
        assertTrue(rows.contains("{id=7360877437104267, pid=7360877437104266, seq=3, number=RatePreset, longnumber=Entity!RateEntity!RatePreset, name=预置汇率方案, "
                + "memberid=7360877437104267, level=3, isleaf=true, isexchangerate=true, datastatus=C, entrystatus=D, executeaction=E, optime=null, operator=null}]"), rows);
    }

    /**
     * E01 is chosen while January is the period; moving to February, past the end of its record,
     * drops it.
     */
    @Test
    void j04AnOrgNoLongerInTheTreeOfTheChosenPeriodIsCleared() throws Exception {
        // j01/expired.json: E01's business change record ends in January; E01 chosen, then February
        String out = rootPage(J01Data.copyWithExtra("/j01/orgs.json", "/j01/expired.json"), "set:entity=bcm_entitymembertree:9801",
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M02"), "show:entity");
        // The tip says the org range changed and the remembered choice no longer holds; entity is
        // then cleared.
        assertTrue(out.contains("showTipNotification: 所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。\nsetValue: entity = null\n"), out);
        assertTrue(out.endsWith("show: entity = null\n"), out);
    }

    @Test
    void j04TheRootsDataPeriodOpenedForItsDirectChildrenOpensTheirPeriods() throws Exception {
        // the root's row ticked opens the range dialog; "direct children" (2) chosen there: RateEntity and E01 (its period closed, j01/range.json)
        String data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/range.json");
        // Ticking row 0 and opening shows the range dialog; closing it with 2 picks direct
        // children.
        String out = rootPage(data, "select:treeentryentity=0", "item:opendataperiod", "closed:bcm_rangeconfirm=int:2");
        // The range dialog is opened for entities only.
        assertTrue(out.contains("showForm: bcm_rangeconfirm {isOnlyEntity=true}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 打开数据期间成功。"), out);
        // A TreeMap keyed by org number prints in sorted order, so the string comparison does not
        // depend on the order of the records.
        java.util.Map<String, String> opened = new java.util.TreeMap<>();
        for (Object o : J01Data.store(data).getJSONArray("bcm_periodmanageentity")) {
            opened.put(((JSONObject) o).getString("orgnumber"), ((JSONObject) o).getString("datastatus"));
        }
        // Only the two direct children get records, both open (A); RatePreset below RateEntity
        // gets none.
        assertEquals("{E01=A, RateEntity=A}", opened.toString());
    }

    @Test
    void j04AnOrgTheUserMayNotSeeIsLeftOutOfThePeriodTree() throws Exception {
        // j01/noperm.json: model 7101's administrator is another user; user 1 holds no permission (3) on E01
        String out = rootPage(J01Data.copyWithExtra("/j01/orgs.json", "/j01/noperm.json"), "show:treeentryentity");
        // Only the last shown tree is searched by org number.
        String rows = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // without it the root's tree holds RateEntity and E01 (as above)
        assertTrue(rows.contains("number=RateEntity") && !rows.contains("number=E01"), rows);
    }

    @Test
    void j04ADataPeriodNeverOpenedIsNotClosed() throws Exception {
        // j01/notopened.json: E01's January record not opened (C); E01 (row 2) ticked and closed
        String data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/notopened.json");
        // Row 2 is E01 in the root tree.
        String out = rootPage(data, "select:treeentryentity=2", "item:closedataperiod");
        assertTrue(out.contains("showTipNotification: 组织的数据期间为未开启，不能直接关闭，如需关闭请先打开后再关闭。\n"), out);
        // The existing record stays C after the refusal.
        assertEquals("C", J01Data.store(data).getJSONArray("bcm_periodmanageentity").getJSONObject(0).getString("datastatus"), out);
    }

    @Test
    void j04AnOrgWhoseChildrenEndedBeforeThePeriodShowsNoneWhenExpanded() throws Exception {
        // j01/endedchild.json: E02 below E01 (j01/orgs.json, row 2), its business change record ended in 2025; January 2026 chosen
        String out = rootPage(J01Data.copyWithExtra("/j01/orgs.json", "/j01/endedchild.json"), "expand:treeentryentity=2",
                "show:treeentryentity");
        // The tip reports that no valid child org exists under the current fiscal period.
        assertTrue(out.contains("showTipNotification: 当前财年期间下，没有有效的下级组织节点。\n"), out);
        // E02 must be absent from the last shown tree.
        assertTrue(!out.substring(out.lastIndexOf("show: treeentryentity = ")).contains("number=E02"), out);
    }

    @Test
    void j04ADataPeriodAlreadyOpenIsNotOpenedAgain() throws Exception {
        // j01/dataopen.json: E01's January record open (A); E01 (row 2) ticked and opened
        String data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/dataopen.json");
        // Ticks E01 and opens its already open period a second time.
        String out = rootPage(data, "select:treeentryentity=2", "item:opendataperiod");
        assertTrue(out.contains("showTipNotification: 组织的数据期间已经打开，不需要再打开。\n"), out);
        // Still one record, so the second open wrote nothing new.
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_periodmanageentity").size(), out);
    }

    @Test
    void j04ARateOrgGetsNoAdjustmentPeriod() throws Exception {
        // RateEntity (row 1, a rate org with a child) ticked, its adjustment period opened for itself alone (range 1)
        String data = J01Data.copyWithExtra("/j01/orgs.json");
        // Range 1 limits the action to RateEntity itself.
        String out = rootPage(data, "select:treeentryentity=1", "item:openadjustperiod", "closed:bcm_rangeconfirm=int:1");
        assertTrue(out.contains("showTipNotification: RateEntity 汇率组织不适用分录期间管理。\n"), out);
        // The refusal writes no period record.
        assertNull(J01Data.store(data).getJSONArray("bcm_periodmanageentity"), out);
    }

    /**
     * Uses the same fixtures as the opening test, now closing instead of opening.
     */
    @Test
    void closingForAllOrgsBelowReachesTheGrandchildren() throws Exception {
        String data = J01Data.copyWithExtra("/j01/orgs.json", "/j01/range.json");
        // Range 3 applies the close to every org below the root.
        String out = rootPage(data, "select:treeentryentity=0", "item:closedataperiod", "closed:bcm_rangeconfirm=int:3");
        // E01 (j01/range.json) was closed already
        assertTrue(out.contains("showTipNotification: 组织的数据期间已经关闭，不需要再关闭。\n"), out);
        // Sorted by org number, as in the opening test.
        java.util.Map<String, String> closed = new java.util.TreeMap<>();
        for (Object o : J01Data.store(data).getJSONArray("bcm_periodmanageentity")) {
            closed.put(((JSONObject) o).getString("orgnumber"), ((JSONObject) o).getString("datastatus"));
        }
        // RatePreset sits below RateEntity
        assertEquals("{E01=B, RateEntity=B, RatePreset=B}", closed.toString());
    }

    /**
     * The first run leaves the year out and the second gives all three; both then open the entity
     * picker.
     */
    @Test
    void theOrgPickerNeedsYearScenarioAndPeriod() throws Exception {
        // The year is never set before the picker is opened with f7.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "f7:entity");
        // The missing-values tip is the page's last output, so no picker was shown.
        assertTrue(out.endsWith("showTipNotification: 未指定财年、情景、期间。\n"), out);
        String all = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "f7:entity");
        // given all three, it opens with them and without the scheme choice
        String f7 = all.substring(all.lastIndexOf("f7: entity bcm_entitymembertree {"));
        // Each check looks for key=value text in the picker's output line; yearNum carries the
        // year's number, while the period and scenario travel as ids.
        assertTrue(f7.contains("isShowCslScheme=false") && f7.contains("needSchemeFlag=false") && f7.contains("yearNum=FY2026")
                && f7.contains("periodId=" + J01Data.id("bcm_periodmembertree", "M_M01")) && f7.contains("scenarioId=" + J01Data.id("bcm_scenemembertree", "MRpt")), f7);
    }
}

/*
 * Runs getLinkParam through the launcher on a store that each case rewrites before the call. data
 * merges the sections through J29SectionStore, then lets a lambda edit the written copy in place.
 * link always asks for cell B2 for org O1 with fixed scenario, year, period and currency, and
 * varies only the account. tem reads the template id of the first link returned. The cases change
 * the first template-member row's page member, or replace the first template entity's rptdata with
 * a serialized sheet holding a floating area.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J29: VFormulaLinkMsService.getLinkParam on J29VFormulaLinkTest's template T1 (j30/J29_vlink.json, dispensed to O1), with
 * j29/J29_vtree.json: O1 under the root Entity, A1 and A2 under the root Account. T1's page member given as a range
 * ("Entity#20": the root's children), and T1 holding a floating row of accounts instead of the fixed cell.
 */
class J29VFormulaLinkRangeTest {

    /**
     * The B2 entry pairs the account, written "A.<account>", with process "BP.IRpt"; trim drops
     * the whitespace around the output so the exact compares hold.
     */
    private static String link(String account, String data) throws Exception {
        return Launcher.run("service", "VFormulaLinkMsService", "getLinkParam",
                "{\"commParam\":{\"model\":2900000000001,\"memberMap\":{\"Entity\":\"O1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\","
                        + "\"Period\":\"M_M01\",\"Currency\":\"CNY\"}},\"param\":{\"B2\":[\"A." + account + "\",\"BP.IRpt\"]}}", data).trim();
    }

    /** J29SectionStore's data argument, its store then changed by edit. */
    private static String data(Consumer<JSONObject> edit, String... adds) throws Exception {
        String data = J29SectionStore.data("/j30/J29_vlink.json", adds);
        // The merged copy's path follows the "data:" prefix; edit runs after the merge, so it sees
        // and can change the added sections too.
        Path file = Paths.get(data.substring("data:".length()));
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        edit.accept(store);
        // Written back to the same file, which the returned argument still names, so the launcher
        // reads the edited store.
        Files.write(file, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static String tem(String links) {
        // Only the first link is read; an empty answer has no element 0, so cases expecting no
        // link compare the raw "[]" instead.
        return String.valueOf(JSON.parseArray(links).getJSONObject(0).getLongValue("tem"));
    }

    @Test
    void aPageMemberGivenAsARangeLinksTheMembersOfTheRangeOnly() throws Exception {
        // "Entity#20": the children of Entity, O1 among them
        assertEquals("2900000000201", tem(link("A1", data(s -> page(s, "Entity#20"), "J29_vtree"))));
        // "Entity#10": Entity itself only
        assertEquals("[]", link("A1", data(s -> page(s, "Entity#10"), "J29_vtree")));
    }

    @Test
    void anEmptyEntityPageMemberLinksAnyOrg() throws Exception {
        // "null": the page's Entity left empty, any org the template is dispensed to
        assertEquals("2900000000201", tem(link("A1", data(s -> page(s, "null")))));
    }

    private static void page(JSONObject store, String member) {
        // Needs a bcm_templatemember section with at least one row.
        store.getJSONArray("bcm_templatemember").getJSONObject(0).put("pageviewmember", member);
    }

    @Test
    void aFloatingRowOfAccountsLinksEveryAccountUnderTheRootAndNoOther() throws Exception {
        // T1's sheet: an area B2:B3 whose base point floats Account (no scope: all members under Account)
        SpreadManager sm = new SpreadManager("Sheet1", null);
        PositionInfo area = new PositionInfo("B2", "B2:B3");
        BasePointInfo bp = new BasePointInfo("A2:B2", 0);
        bp.addBasePointInnerLineInfo(new BasePointInnerLineInfo(bp, new Dimension("Account", "Account", "A"), true));
        area.getBasePoints().add(bp);
        // The area B2:B3 is anchored at B2 and carries one base point over A2:B2 whose inner line
        // names the Account dimension.
        sm.getAreaManager().addArea(area, new RowDimDomain(), new ColumnDimDomain());
        String data = data(s -> s.getJSONArray("bcm_templateentity").getJSONObject(0).put("rptdata", JsonSerializerUtil.toJson(sm)),
                "J29_vtree", "J29_vfloat");
        assertEquals("2900000000201", tem(link("A2", data)));
        assertEquals("[]", link("A9", data));
    }
}

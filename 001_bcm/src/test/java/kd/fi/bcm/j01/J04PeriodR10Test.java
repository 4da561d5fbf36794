package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J4 period page with the tree of a non-leaf org (round 9's can't): the root Entity chosen, its tree holds RateEntity and E01. */
class J04PeriodR10Test {
    static String rootPage(String data, String... steps) throws Exception {
        // j01r4/orgs.json adds E01; the entry's columns declared as the form's metadata gives them
        List<String> args = new ArrayList<>(Arrays.asList(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree"));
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

    @Test
    void j04AnExpandedOrgShowsItsChildrenWithTheirPeriodStatus() throws Exception {
        String out = rootPage(J01Data.copyWithExtra("/j01r4/orgs.json"), "expand:treeentryentity=1", "show:treeentryentity");
        String rows = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // RatePreset (a rate org: entry status D) below RateEntity, as the fourth row
        assertTrue(rows.contains("{id=7360877437104267, pid=7360877437104266, seq=3, number=RatePreset, longnumber=Entity!RateEntity!RatePreset, name=预置汇率方案, "
                + "memberid=7360877437104267, level=3, isleaf=true, isexchangerate=true, datastatus=C, entrystatus=D, executeaction=E, optime=null, operator=null}]"), rows);
    }

    @Test
    void j04AnOrgNoLongerInTheTreeOfTheChosenPeriodIsCleared() throws Exception {
        // j01r10/expired.json: E01's business change record ends in January; E01 chosen, then February
        String out = rootPage(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/expired.json"), "set:entity=bcm_entitymembertree:9801",
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M02"), "show:entity");
        assertTrue(out.contains("showTipNotification: 所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。\nsetValue: entity = null\n"), out);
        assertTrue(out.endsWith("show: entity = null\n"), out);
    }

    @Test
    void j04TheRootsDataPeriodOpenedForItsDirectChildrenOpensTheirPeriods() throws Exception {
        // the root's row ticked opens the range dialog; "direct children" (2) chosen there: RateEntity and E01 (its period closed, j01r10/range.json)
        String data = J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/range.json");
        String out = rootPage(data, "select:treeentryentity=0", "item:opendataperiod", "closed:bcm_rangeconfirm=int:2");
        assertTrue(out.contains("showForm: bcm_rangeconfirm {isOnlyEntity=true}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 打开数据期间成功。"), out);
        java.util.Map<String, String> opened = new java.util.TreeMap<>();
        for (Object o : J01Data.store(data).getJSONArray("bcm_periodmanageentity")) {
            opened.put(((JSONObject) o).getString("orgnumber"), ((JSONObject) o).getString("datastatus"));
        }
        assertEquals("{E01=A, RateEntity=A}", opened.toString());
    }
}

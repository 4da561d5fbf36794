/*
 * Drives the new-mapping editor (LinkageMappingAddPlugin), the mapping list's model change, the
 * display-dimension choice, and the base info's year and scope rules. Each test builds its
 * launcher steps: it declares the form's fields, picks spread cells, clicks rows and sets values.
 * The first test then reads the stored mapping back and checks both groups' entries. The others
 * assert on the setValue, show and returnDataToParent lines of the transcript.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J25: a new mapping's editor on template T01 (data as J25ActionsTest's cell pick). */
class J25NewMappingEditorTest {

    /**
     * A new mapping built from the template: a cell picked for group 1 (1001/ICNone) made the target (its weight becomes the 100 left),
     * one picked for group 2 (ANone/ICNone) the source (no weight, no operator); saved (bar_save) with both groups.
     */
    @Test
    void aNewMappingOfTwoGroupsPickedFromTheTemplateIsSaved() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json");
        // The editor is opened on template 80 with the new mapping's base info passed as a
        // parameter. That base info carries no effective rows.
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"221\"", "param:templateId=\"80\"", "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}"));
        // the editor's group fields its form metadata declares (the stand-in types the undeclared ones into group 1's rows)
        for (String g : new String[] {"1", "2"}) {
            // Each group's type, weight and operator fields are declared with the group number as
            // both the entity and field suffix, for example entity2.weight2.
            run.addAll(Arrays.asList("field:entity" + g + ".linkagetype" + g + "=text", "field:entity" + g + ".weight" + g + "=int", "field:entity" + g + ".operator" + g + "=int"));
        }
        // Group 2's dimension fields: showtext and dimshow are text, the *range fields int, and
        // the member fields long; each name gets the suffix 2.
        for (String f : "showtext dimshow account audittrial changetype mycompany intercompany template accountrange audittrialrange mycompanyrange intercompanyrange".split(" ")) {
            run.add("field:entity2." + f + "2=" + (f.startsWith("showtext") || f.startsWith("dimshow") ? "text" : f.endsWith("range") ? "int" : "long"));
        }
        // userdefined1 to userdefined6 of group 2, all typed int.
        for (int i = 1; i <= 6; i++) {
            run.add("field:entity2.userdefined" + i + "2=int");
        }
        // Cell row 2, column 1 (1001/ICNone) is picked for group 1; the same selection is sent
        // twice.
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        // Row 0 of group 1 is typed 2 (target); then tab 2 is opened, cell row 3 is picked into
        // group 2, and that row is typed 3 (source) before the save.
        run.addAll(Arrays.asList(pick, pick, "rowclick:entity1=0", "set:entity1.linkagetype1[0]=2", "tabselect:tabap=tabpageap2",
                "spread:CELL_SELECT={\"selRows\":[3],\"selCols\":[1]}", "rowclick:entity2=0", "set:entity2.linkagetype2[0]=3", "item:bar_save"));
        String out = Launcher.run(run.toArray(new String[0]));
        // Typing group 1 as a target fills the weight with the 100 left and sets the operator to
        // 1.
        assertTrue(out.contains("setValue: weight1[0] = 100\n") && out.contains("setValue: operator1[0] = 1\n") && out.contains("\nshowSuccessNotification: 保存成功。\n"), out);
        JSONArray stored = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        // The new mapping is the last one stored, because the save appends it.
        JSONObject saved = stored.getJSONObject(stored.size() - 1);
        assertEquals("LM-05", saved.getString("number"));
        JSONObject target = saved.getJSONArray("entryentity").getJSONObject(0);
        JSONObject source = saved.getJSONArray("entryentity").getJSONObject(1);
        // Group 1's entry: group 1, type 2, weight 100, operator 1, and the dimension text of the
        // picked cell.
        assertEquals("1 2 100 1 【Account！Cash】 【InternalCompany！None】 ", target.get("groupnum") + " " + target.get("linkagetype") + " " + target.get("weight") + " "
                + target.get("operator") + " " + target.get("dimshow"));
        // Group 2's entry: type 3 with weight 0 and no operator, as a source.
        assertEquals("2 3 0 null 【Account！None】 【InternalCompany！None】 ", source.get("groupnum") + " " + source.get("linkagetype") + " " + source.get("weight") + " "
                + source.get("operator") + " " + source.get("dimshow"));
    }

    /** Another model chosen on the mapping list clears the scenario (set back to none by its own change event) and the template tree, and is kept as the user's model. */
    @Test
    void anotherModelClearsTheScenarioAndTheTreeAndIsKeptAsTheUsersChoice() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/second_model.json");
        // The scenario is set to 221 first, so that the model change then has a scenario to clear.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221", "set:model=2");
        // lastIndexOf finds the model id cached by the change to model 2, not the one cached when
        // the page opened.
        String changed = out.substring(out.lastIndexOf("pageCache.put: KEY_MODEL_ID = 2\n"));
        // The order is fixed: the model is cached, the scenario cache is reset to 0, the scenario
        // is set to null and then to 0, and the tree is rebuilt as a root with no children.
        assertTrue(changed.startsWith("pageCache.put: KEY_MODEL_ID = 2\npageCache.put: KEY_SCENARIO_ID = 0\nsetValue: scenario = null\nsetValue: scenario = 0\n")
                && changed.contains("\"children\":[],\"data\":\"root\""), out);
        // The last user-select row records model 2 with onlymodel 1.
        JSONArray chosen = J08Data.read(data).getJSONArray("bcm_userselect");
        assertEquals("2 1", chosen.getJSONObject(chosen.size() - 1).get("model") + " " + chosen.getJSONObject(chosen.size() - 1).get("onlymodel"));
    }

    /** The dimensions chosen for display (bar_selectdim, its dialog returning Account only) redraw the picked row with Account alone; the row keeps its intercompany member. */
    @Test
    void aRowShowsOnlyTheDimensionsChosenForDisplay() throws Exception {
        // The dialog hands back a list serialized by ObjectSerialUtil; the same string fills both
        // the names key and the numbers key.
        String shown = ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("Account")));
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        // bar_selectdim opens the display-dimension dialog, the closed step returns Account only,
        // and show:entity1 dumps group 1's rows.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json"), "param:modelId=1", "param:scenarioId=\"221\"",
                "param:templateId=\"80\"", "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", pick, pick, "item:bar_selectdim",
                "closed:dimShowSelect={\"selectnames_cache_key\":\"" + shown + "\",\"selectnumbers_cache_key\":\"" + shown + "\"}", "show:entity1");
        // showtext1 keeps only the Account part, yet the row still holds account1 212 and
        // intercompany1 291, so only the display text changes.
        assertTrue(out.contains("\nshowForm: bcm_linkagedimshowselect {") && out.contains("\nsetValue: showtext1[0] = 【Account！Cash】 \n")
                && out.contains("show: entity1 = [{showtext1=【Account！Cash】 , account1=212, ") && out.contains(", intercompany1=291, "), out);
    }

    /**
     * The base info's effective rows: a year picked on a row without one scopes it to that year (2); choosing all years (1) clears the year. Both go
     * back to the list with the base info.
     */
    @Test
    void anEffectiveRowsYearAndItsScopeKeepEachOtherConsistent() throws Exception {
        // Traced: year 231 is set on row 0, which has no scope, and OK sets the scope to 2 before
        // handing back. Scope 1 is then set, which clears the year, and OK hands back again.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + J08Data.join("model.json"),
                "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22", "param:number=LM-09", "field:entryentity.yearcol=bcm_fymembertree", "field:entryentity.yearscopecol=text",
                "field:entryentity.periodcol=bcm_periodmembertree", "set:entryentity.yearcol[0]=bcm_fymembertree:231", "set:name=Map", "click:btnok",
                "set:entryentity.yearscopecol[0]=1", "click:btnok");
        // Both returns carry size=1, and the scope and year in each return match what the row held
        // at that click.
        assertTrue(out.contains("\nsetValue: yearscopecol[0] = 2\nreturnDataToParent: {number=LM-09, effective={scope_0=2, year_0=231, size=1, period_0=null}, name=Map, ")
                && out.contains("\nsetValue: yearscopecol[0] = 1\nsetValue: yearcol[0] = null\n")
                && out.endsWith("returnDataToParent: {number=LM-09, effective={scope_0=1, year_0=null, size=1, period_0=null}, name=Map, description=null}\n"), out);
    }
}

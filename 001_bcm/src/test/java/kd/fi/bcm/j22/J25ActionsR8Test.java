package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J25), round 8: mapping LM-01 (701) of j22/linkage_store_mappings.json with j22/linkage_effective.json (its effective rows declared, year FY2026 231). */
class J25ActionsR8Test {

    /**
     * An effective year returned by the base info dialog is saved with the mapping (its effective entry); the base info dialog opened again for the
     * mapping, as the editor opens it, shows that row.
     */
    @Test
    void anEffectiveYearIsSavedWithTheMappingAndShownWhenItsBaseInfoIsOpenedAgain() throws Exception {
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_effective.json");
        String saved = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "item:bar_baseinfo",
                "closed:baseInfo={\"number\":\"LM-01\",\"name\":\"Cash\",\"description\":\"\",\"effective\":{\"size\":1,\"year_0\":231,\"period_0\":null,\"scope_0\":\"2\"}}",
                "item:bar_save");
        assertTrue(saved.contains("showSuccessNotification: 保存成功。\n"), saved);
        JSONObject row = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("effective").getJSONObject(0);
        assertEquals("231 2", row.getJSONObject("effectiveyear").get("id") + " " + row.get("yearscope"));
        Map<String, Object> baseInfo = new HashMap<>();
        baseInfo.put("number", "LM-01");
        baseInfo.put("name", "Cash");
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22",
                "param:baseInfo=\"" + ObjectSerialUtil.toByteSerialized(baseInfo) + "\"", "param:viewId=\"701\"", "field:entryentity.yearcol=bcm_fymembertree",
                "field:entryentity.yearscopecol=text", "field:entryentity.periodcol=bcm_periodmembertree", "click:btnok");
        assertTrue(out.contains("\nsetValue: yearcol[0] = 231\nsetValue: periodcol[0] = null\nsetValue: yearscopecol[0] = 2\n")
                && out.endsWith("returnDataToParent: {number=LM-01, effective={scope_0=2, year_0=231, size=1, period_0=null}, name=Cash, description=null}\n"), out);
    }

    /** Ticking "include templates without mappings" on the list rebuilds the template tree with T02, which no mapping of the scenario names, beside T01. */
    @Test
    void templatesWithoutMappingsAreListedWhenAsked() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json"), "app:cm", "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221", "set:includenomapping=true");
        String before = out.substring(0, out.lastIndexOf("pageCache.put: tree_cache = "));
        String after = out.substring(out.lastIndexOf("pageCache.put: tree_cache = "));
        assertTrue(before.contains("\"id\":\"80\"") && !before.contains("\"id\":\"81\""), out);
        assertTrue(after.contains("\"id\":\"80\"") && after.contains("{\"disabled\":false,\"expend\":false,\"id\":\"81\",\"isOpened\":true,\"leaf\":false,\"parentid\":\"70\",\"text\":\"Income\"}"), out);
    }

    /**
     * In LM-01's editor a third group is added and given account 1001; the first group (Source) deleted on confirmation moves the others up, and
     * the saved mapping holds Target as group 1 and the new group as group 2.
     */
    @Test
    void aDeletedGroupMovesTheGroupsAfterItUp() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "field:entity3.linkagetype3=text", "field:entity3.weight3=int",
                "field:entity3.operator3=int"));
        // group 3's fields, as the editor's form metadata declares them
        for (String f : "showtext dimshow account audittrial changetype mycompany intercompany template accountrange audittrialrange mycompanyrange intercompanyrange".split(" ")) {
            run.add("field:entity3." + f + "3=" + (f.startsWith("showtext") || f.startsWith("dimshow") ? "text" : f.endsWith("range") ? "int" : "long"));
        }
        for (int i = 1; i <= 6; i++) {
            run.add("field:entity3.userdefined" + i + "3=int");
        }
        run.addAll(Arrays.asList("item:bar_addgroup", "tabselect:tabap=tabpageap3", "rowclick:entity3=0", "closed:backfill={\"Account\":\"1001\"}",
                "set:entity3.linkagetype3[0]=1", "tabselect:tabap=tabpageap1", "item:bar_delgroup", "confirm:comfirm_delete=Yes", "item:bar_save"));
        String out = Launcher.run(run.toArray(new String[0]));
        assertTrue(out.contains("showConfirm: 是否删除当前分组？ [comfirm_delete]\n") && out.contains("\nshowSuccessNotification: 保存成功。\n"), out);
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals("1 Target 2001", rows.getJSONObject(0).get("groupnum") + " " + rows.getJSONObject(0).get("groupname") + " "
                + rows.getJSONObject(0).getJSONObject("account").get("number"));
        assertEquals("2 1001", rows.getJSONObject(1).get("groupnum") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /** A catalog focused in the list's template tree (CF, holding T01, j22/linkage_catalog.json) is no template: adding a mapping asks for a template. */
    @Test
    void addingAMappingOnACatalogAsksForATemplate() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_catalog.json"), "app:cm",
                "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221",
                "nodeclick:treeviewap=7000000000071", "item:bar_add");
        assertTrue(out.endsWith("showTipNotification: 请选择报表模板。\n") && !out.contains("showForm: bcm_linkagebaseinfoset"), out);
    }

    /** A row's member text double-clicked in LM-01's editor opens the member picker of the row (bcm_linkagedimselect) with the row's members as its defaults. */
    @Test
    void aRowsMembersDoubleClickedOpenTheirPickerWithThem() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "celldblclick:entity1=showtext1,0");
        String shown = out.substring(out.lastIndexOf("showForm: bcm_linkagedimselect {defaultDim="));
        assertTrue(shown.endsWith(", modelId=1}\n"), out);
        List<Map<String, Object>> members = ObjectSerialUtil.deSerializedBytes(shown.substring(shown.indexOf('=') + 1, shown.indexOf(',')));
        assertEquals("[1000 bcm_accountmembertree, ICNone bcm_icmembertree]", members.stream().map(m -> m.get("number") + " " + m.get("membermodel"))
                .collect(Collectors.toList()).toString());
    }

    /**
     * In a new mapping's editor on T01, the template found by the template search ("income": T02, both report templates, j22/linkage_usage.json)
     * is loaded in its place: a data cell picked then binds the row to T02. The arrows step through the hits of a wider search ("e": T01, T02)
     * and stop at both ends.
     */
    @Test
    void aTemplateFoundByTheSearchTakesTheEditorsSheet() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_usage.json");
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        String[] run = {"form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1", "param:scenarioId=\"221\"",
            "param:templateId=\"80\"", "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", pick, "search:templatesearchap=income", pick, pick};
        String out = Launcher.run(run);
        String found = out.substring(out.lastIndexOf("pageCache.put: current_templateId = 81\n"));
        assertTrue(found.contains("\nsetValue: template1[0] = 81\n") && !found.contains("template1[0] = 80"), out);
        String[] arrows = Arrays.copyOf(run, run.length + 2);
        System.arraycopy(new String[] {"search:templatesearchap=e", "click:searchnext", "click:searchnext", "click:searchbefore", "click:searchbefore"}, 0, arrows, 9, 5);
        String stepped = Launcher.run(arrows).replaceAll("(?m)^(?!pageCache.put: current_templateId|showTipNotification).*\n", "");
        assertTrue(stepped.endsWith("current_templateId = 80\npageCache.put: current_templateId = 81\nshowTipNotification: 当前选中的是最后一条内容。\n"
                + "pageCache.put: current_templateId = 80\nshowTipNotification: 当前选中的是第一条内容。\n"), stepped);
    }

    /** The last row of a group can't be deleted from LM-01's editor (op:deleteentry): the group keeps it, as a group is removed as a whole. */
    @Test
    void aGroupKeepsItsLastRow() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "rowclick:entity1=0", "op:deleteentry@entity1");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 至少保留一行，如有需要请删除该组。\n"), out);
    }
}

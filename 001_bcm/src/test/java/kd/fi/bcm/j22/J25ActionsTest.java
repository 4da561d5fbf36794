/*
 * Drives the linkage mapping pages through Launcher.run: the mapping list, the mapping editor
 * (bcm_linkagemappingconfig), the base info dialog and the import of mappings. Every run passes a
 * store file, page parameters, field declarations and user steps, and the tests check the printed
 * transcript. Tests that save, enable or import then read the same store back with J08Data.read
 * and inspect the stored mappings, their entry rows and their effective rows. The editor helper
 * opens LM-01 and declares the fields of groups 1 and 2, so rows the editor adds can take values.
 * The numbers helper reduces the store to its mapping numbers and names, in store order.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/** J25: the mappings LM-01 (701: groups Source, Target) and LM-02 (702) of j22/linkage_store_mappings.json; LM-03 of j22/linkage_tags.json. */
class J25ActionsTest {

    /**
     * In the editor of LM-01, members picked for the first row of the Source group (the member dialog closing, "backfill") fill the row: the parent
     * account 1000 reads as all its detail members; numbers instead of names show the numbers. Closing asks to save the change, and Yes saves it.
     */
    @Test
    void membersPickedForARowAreSavedWhenTheEditorIsClosed() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The order of steps matters: the click on row 0 picks the row that the closed member
        // dialog (backfill with Account 1000) fills; bar_shownum then switches the row text to
        // numbers; close asks to save and the confirmation answers Yes.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "rowclick:entity1=0", "closed:backfill={\"Account\":\"1000\"}",
                "item:bar_shownum", "close", "confirm:change2save_comfirm=Yes");
        // Before bar_shownum the row text names the account by its name, Assets; the next
        // assertion expects the same text with the number 1000.
        assertTrue(out.contains("setValue: showtext1[0] = 【Account！Assets的所有下级明细成员】 \n"), out);
        assertTrue(out.contains("setValue: showtext1[0] = 【Account！1000的所有下级明细成员】 \n"), out);
        assertTrue(out.contains("showConfirm: 数据已修改，是否要保存？ [change2save_comfirm]\n") && out.contains("parent.showSuccessNotification: 保存成功。\n"), out);
        // First mapping in the store, first row of its entryentity, which is the row filled above.
        JSONObject row = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        // The saved account id and accountrange are those the backfill gave to row 0.
        assertEquals(40L, row.getJSONObject("account").getLongValue("id"));
        assertEquals(90, row.getIntValue("accountrange"));
    }

    /** The list opens the editor of a mapping whose number is clicked, and of a new mapping once its base info comes back from the base info dialog. */
    @Test
    void theListOpensTheEditorOfAClickedOrANewMapping() throws Exception {
        // Two actions run on one list page: the hyperlink on the number of mapping 702 opens that
        // mapping's editor, and the closed base info dialog opens a new one.
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"), "app:cm",
                "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456", "select:billlistap=bcm_linkagemapping:702", "hyperlink:billlistap=number,bcm_linkagemapping:702",
                "closed:addLinkageMapping={\"number\":\"LM-09\",\"name\":\"New\",\"description\":\"d\"}"};
        String out = Launcher.run(list);
        // An existing mapping is opened by its viewId, 702.
        assertTrue(out.contains("parent.showForm: bcm_linkagemappingconfig {viewId=702, modelId=1, templateId=0, scenarioId=22}\n"), out);
        // A new mapping has no viewId; the editor gets the returned base info map instead, and
        // this must be the last thing printed.
        assertTrue(out.endsWith("parent.showForm: bcm_linkagemappingconfig {baseInfo={number=LM-09, name=New, description=d}, modelId=1, templateId=0, scenarioId=22}\n"), out);
    }

    /** A template clicked in the list's tree lists the mappings of its template group: T02 (T01's group) shows LM-03, which maps T01; T03 none. */
    @Test
    void aTemplateClickedInTheTreeListsTheMappingsOfItsGroup() throws Exception {
        // The list runs once for each template id and picks scenario 221 before the tree click.
        Path data = J08Data.join("model.json", "templates.json", "../j22/linkage_tags.json");
        for (String template : new String[] {"81", "82"}) {
            String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                    "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221", "nodeclick:treeviewap=" + template,
                    "list@billlistap:number");
            // The row of LM-03 (id 703) must end the list for template 81 and must not for 82, so
            // the expected value is whether the template is 81.
            assertEquals("81".equals(template), out.endsWith("\nrow: {id=703, number=LM-03}\n"), out);
        }
    }

    /** The base info dialog (bcm_linkagebaseinfoset, as the list opens it for a new mapping) refuses a number another mapping of the scenario has. */
    @Test
    void theBaseInfoRefusesANumberTheScenarioHasAlready() throws Exception {
        // The dialog opens with a default number, DEFAULT-0001; LM-02, set before OK, already
        // belongs to a mapping of scenario 22, so the run must end with a tip.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22", "param:number=DEFAULT-0001", "set:number=LM-02", "set:name=Map", "click:btnok");
        assertTrue(out.endsWith("showTipNotification: 编码“LM-02”已存在。\n"), out);
    }

    /**
     * A new mapping's editor opened on template T01 (stored sheet of J08Data.withSheet): the spread's first selection, made as the sheet loads, is
     * skipped; a data cell picked then fills the first row of the current group with the cell's members (1001 Cash, ICNone) and the template.
     */
    @Test
    void aCellPickedInTheTemplateFillsTheRowWithItsMembers() throws Exception {
        // Data cell at row 2, column 1 of the sheet; the same pick is sent twice, because the
        // first selection counts as the one made while the sheet loads.
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json"), "param:modelId=1", "param:scenarioId=\"221\"", "param:templateId=\"80\"",
                "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", pick, pick, "show:entity1");
        // Splitting with limit -1 keeps empty trailing parts, so parts minus one counts the
        // setValue lines of showtext1[0]; exactly one means the first pick changed nothing.
        assertEquals(1, out.split("setValue: showtext1\\[0]", -1).length - 1, out);
        // With (?s) the .* spans lines; the shown row must hold the cell's account and
        // intercompany members with their ranges and template 80.
        assertTrue(out.matches("(?s).*\nshow: entity1 = \\[\\{showtext1=【Account！Cash】 【InternalCompany！None】 , account1=212, accountrange1=10, .*intercompany1=291, intercompanyrange1=10, template1=80, .*"), out);
    }

    /* J25: mapping LM-01 (701) of j22/linkage_store_mappings.json with j22/linkage_effective.json (its effective rows declared, year FY2026 231). */
    /**
     * An effective year returned by the base info dialog is saved with the mapping (its effective entry); the base info dialog opened again for the
     * mapping, as the editor opens it, shows that row.
     */
    @Test
    void anEffectiveYearIsSavedWithTheMappingAndShownWhenItsBaseInfoIsOpenedAgain() throws Exception {
        // Both fixture files are loaded as one store, so year 231 is declared for LM-01.
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_effective.json");
        // bar_baseinfo opens the dialog, and its closing hands back LM-01's base info with one
        // effective row (year 231, no period, scope "2"); bar_save then writes the mapping.
        String saved = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "item:bar_baseinfo",
                "closed:baseInfo={\"number\":\"LM-01\",\"name\":\"Cash\",\"description\":\"\",\"effective\":{\"size\":1,\"year_0\":231,\"period_0\":null,\"scope_0\":\"2\"}}",
                "item:bar_save");
        assertTrue(saved.contains("showSuccessNotification: 保存成功。\n"), saved);
        JSONObject row = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("effective").getJSONObject(0);
        // The stored row's year id and yearscope are joined with a space, so "231 2" checks both
        // at once.
        assertEquals("231 2", row.getJSONObject("effectiveyear").get("id") + " " + row.get("yearscope"));
        // The base info is built as a map and passed in the serialized form produced by
        // ObjectSerialUtil; without a description entry, the returned data shows description=null.
        Map<String, Object> baseInfo = new HashMap<>();
        baseInfo.put("number", "LM-01");
        baseInfo.put("name", "Cash");
        // With viewId 701 the dialog loads the saved effective row into its entry grid; OK returns
        // it in the map under the keys size, year_0, period_0 and scope_0.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22",
                "param:baseInfo=\"" + ObjectSerialUtil.toByteSerialized(baseInfo) + "\"", "param:viewId=\"701\"", "field:entryentity.yearcol=bcm_fymembertree",
                "field:entryentity.yearscopecol=text", "field:entryentity.periodcol=bcm_periodmembertree", "click:btnok");
        assertTrue(out.contains("\nsetValue: yearcol[0] = 231\nsetValue: periodcol[0] = null\nsetValue: yearscopecol[0] = 2\n")
                && out.endsWith("returnDataToParent: {number=LM-01, effective={scope_0=2, year_0=231, size=1, period_0=null}, name=Cash, description=null}\n"), out);
    }

    /** Ticking "include templates without mappings" on the list rebuilds the template tree with T02, which no mapping of the scenario names, beside T01. */
    @Test
    void templatesWithoutMappingsAreListedWhenAsked() throws Exception {
        // Ticking includenomapping happens after scenario 221 is set, so the tree is built once
        // without and once with the templates that no mapping names.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json"), "app:cm", "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221", "set:includenomapping=true");
        // The tree is cached on each build: text before the last tree_cache write belongs to the
        // first build, text from it on to the rebuild.
        String before = out.substring(0, out.lastIndexOf("pageCache.put: tree_cache = "));
        String after = out.substring(out.lastIndexOf("pageCache.put: tree_cache = "));
        // The first build holds template 80 only; the rebuild adds 81 as a child of node 70.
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
        // Group 3 is hidden in the stored mapping, so its fields are declared here, or the added
        // group's row could not hold linkagetype, weight and operator.
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "field:entity3.linkagetype3=text", "field:entity3.weight3=int",
                "field:entity3.operator3=int"));
        // group 3's fields, as the editor's form metadata declares them
        for (String f : "showtext dimshow account audittrial changetype mycompany intercompany template accountrange audittrialrange mycompanyrange intercompanyrange".split(" ")) {
            // Field types follow the name: showtext and dimshow are text, names ending in range
            // are int, the rest long; for example accountrange becomes
            // "field:entity3.accountrange3=int" and account "field:entity3.account3=long".
            run.add("field:entity3." + f + "3=" + (f.startsWith("showtext") || f.startsWith("dimshow") ? "text" : f.endsWith("range") ? "int" : "long"));
        }
        for (int i = 1; i <= 6; i++) {
            run.add("field:entity3.userdefined" + i + "3=int");
        }
        // Trace: add group 3, select its tab, fill its row 0 with account 1001 and linkagetype 1,
        // go back to tab 1, delete group 1 on confirmation, then save.
        run.addAll(Arrays.asList("item:bar_addgroup", "tabselect:tabap=tabpageap3", "rowclick:entity3=0", "closed:backfill={\"Account\":\"1001\"}",
                "set:entity3.linkagetype3[0]=1", "tabselect:tabap=tabpageap1", "item:bar_delgroup", "confirm:comfirm_delete=Yes", "item:bar_save"));
        String out = Launcher.run(run.toArray(new String[0]));
        assertTrue(out.contains("showConfirm: 是否删除当前分组？ [comfirm_delete]\n") && out.contains("\nshowSuccessNotification: 保存成功。\n"), out);
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity");
        // Two rows are left, one per remaining group; the rows of the deleted Source group are
        // gone.
        assertEquals(2, rows.size());
        // Target, once group 2, is stored as group 1 with its account 2001; the new group, once
        // group 3, becomes group 2.
        assertEquals("1 Target 2001", rows.getJSONObject(0).get("groupnum") + " " + rows.getJSONObject(0).get("groupname") + " "
                + rows.getJSONObject(0).getJSONObject("account").get("number"));
        assertEquals("2 1001", rows.getJSONObject(1).get("groupnum") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /** A catalog focused in the list's template tree (CF, holding T01, j22/linkage_catalog.json) is no template: adding a mapping asks for a template. */
    @Test
    void addingAMappingOnACatalogAsksForATemplate() throws Exception {
        // Node 7000000000071 is the catalog CF from linkage_catalog.json; bar_add follows the node
        // click.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_catalog.json"), "app:cm",
                "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221",
                "nodeclick:treeviewap=7000000000071", "item:bar_add");
        // The tip must end the run and the base info dialog must never open.
        assertTrue(out.endsWith("showTipNotification: 请选择报表模板。\n") && !out.contains("showForm: bcm_linkagebaseinfoset"), out);
    }

    /** A row's member text double-clicked in LM-01's editor opens the member picker of the row (bcm_linkagedimselect) with the row's members as its defaults. */
    @Test
    void aRowsMembersDoubleClickedOpenTheirPickerWithThem() throws Exception {
        // The double click is on column showtext1 of row 0 in group 1.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "celldblclick:entity1=showtext1,0");
        // Only the text from the last opening of the member picker counts.
        String shown = out.substring(out.lastIndexOf("showForm: bcm_linkagedimselect {defaultDim="));
        assertTrue(shown.endsWith(", modelId=1}\n"), out);
        // The first '=' in that text is the one after defaultDim, so the serialized member list
        // runs from it to the first comma; the list is read back with ObjectSerialUtil.
        List<Map<String, Object>> members = ObjectSerialUtil.deSerializedBytes(shown.substring(shown.indexOf('=') + 1, shown.indexOf(',')));
        // Each member is written as number and member model; the row holds account 1000 and
        // intercompany member ICNone.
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
        // linkage_usage.json, loaded with the other fixtures, makes both T01 and T02 report
        // templates, so the search can find T02.
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_usage.json");
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        // Trace: the first pick is the loading selection, the search for "income" loads T02, and
        // the last two picks are again a loading selection and the data cell.
        String[] run = {"form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1", "param:scenarioId=\"221\"",
            "param:templateId=\"80\"", "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", pick, "search:templatesearchap=income", pick, pick};
        String out = Launcher.run(run);
        // The checks use only the text after the last switch of current_templateId to 81, so the
        // row filled before the search cannot match.
        String found = out.substring(out.lastIndexOf("pageCache.put: current_templateId = 81\n"));
        assertTrue(found.contains("\nsetValue: template1[0] = 81\n") && !found.contains("template1[0] = 80"), out);
        // The copy is two longer, 14 entries, and the five new steps go in at index 9, over the
        // income search and the two picks; the run becomes one pick, then search "e", next, next,
        // back, back.
        String[] arrows = Arrays.copyOf(run, run.length + 2);
        System.arraycopy(new String[] {"search:templatesearchap=e", "click:searchnext", "click:searchnext", "click:searchbefore", "click:searchbefore"}, 0, arrows, 9, 5);
        // All lines but the current_templateId writes and the tips are removed, leaving the trace
        // of the arrows.
        String stepped = Launcher.run(arrows).replaceAll("(?m)^(?!pageCache.put: current_templateId|showTipNotification).*\n", "");
        // Search "e" selects 80; the first next moves to 81, the second finds no more hits and
        // tips; the first back returns to 80, the second tips at the start. The expected text
        // begins in the middle of the write for 80.
        assertTrue(stepped.endsWith("current_templateId = 80\npageCache.put: current_templateId = 81\nshowTipNotification: 当前选中的是最后一条内容。\n"
                + "pageCache.put: current_templateId = 80\nshowTipNotification: 当前选中的是第一条内容。\n"), stepped);
    }

    /** The last row of a group can't be deleted from LM-01's editor (op:deleteentry): the group keeps it, as a group is removed as a whole. */
    @Test
    void aGroupKeepsItsLastRow() throws Exception {
        // The row click selects row 0 of group 1, the only row of that group, then the deleteentry
        // operation runs on entity1.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "rowclick:entity1=0", "op:deleteentry@entity1");
        // The refusal comes as a business exception and must end the run.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 至少保留一行，如有需要请删除该组。\n"), out);
    }

    /* J25: mappings LM-01 (701) and LM-02 (702) of model 1, scenario 22 in j22/linkage_store_mappings.json. */
    private static String numbers(Path data) throws Exception {
        // Each stored mapping becomes "number name", joined by ", " in the order the store holds
        // them, for example "LM-01 Cash to debt, LM-02 Debt to cash".
        return J08Data.read(data).getJSONArray("bcm_linkagemapping").stream().map(JSONObject.class::cast)
                .map(m -> m.getString("number") + " " + m.getString("name")).collect(Collectors.joining(", "));
    }

    /**
     * An import of type "override" (j22/linkage_import_override.json) replaces the stored LM-01 by the imported one, its groups turned round
     * (2001 now the source); LM-09, which the store lacks, is not added.
     */
    @Test
    void anOverrideImportReplacesTheStoredMappingAndAddsNoNewOne() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The import mode names the plugin, the entity and the import file; the store and the
        // import type follow as options.
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_override.json").toString(), "data:" + data, "importtype=override");
        // Row 0 must be imported; row 1, LM-09, must fail with the override failure message, as
        // the store does not hold it.
        assertTrue(out.startsWith("row 0: imported [") && out.endsWith("row 1: imported [] [本条数据不存在，覆盖失败]\n"), out);
        // The replaced LM-01 comes after LM-02 in the store, with the imported name.
        assertEquals("LM-02 Debt to cash, LM-01 Debt to cash, revised", numbers(data));
        // The mapping at index 1 is therefore the replaced LM-01.
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(1).getJSONArray("entryentity");
        // The replaced mapping's group 1 now holds 2001 and group 2 holds 1001.
        assertEquals("1 2001 2 1001", rows.getJSONObject(0).get("groupnum") + " " + rows.getJSONObject(0).getJSONObject("account").get("number") + " "
                + rows.getJSONObject(1).get("groupnum") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /** LM-01's editor (bcm_linkagemappingconfig, as the list opens it) with the steps given. */
    static String editor(Path data, String... steps) {
        // Opens the stored LM-01 by viewId 701 in model 1, scenario 22, with no template.
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data,
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\""));
        // the groups' fields, as the editor's form metadata declares them (rows the editor adds hold them)
        for (String g : new String[] {"1", "2"}) {
            // Unlike the group 3 fields in aDeletedGroupMovesTheGroupsAfterItUp, linkagetype,
            // weight and operator are in this list, so each group's fields are declared in one
            // loop.
            for (String f : "linkagetype showtext dimshow account audittrial changetype mycompany intercompany template weight operator accountrange audittrialrange mycompanyrange intercompanyrange"
                    .split(" ")) {
                // Text for showtext, dimshow and linkagetype; int for ranges, weight and operator;
                // long for the rest; for group 2, weight becomes "field:entity2.weight2=int".
                run.add("field:entity" + g + "." + f + g + "=" + (f.startsWith("showtext") || f.startsWith("dimshow") || f.startsWith("linkagetype") ? "text"
                        : f.endsWith("range") || f.equals("weight") || f.equals("operator") ? "int" : "long"));
            }
            // Six userdefined int fields per group, from userdefined11 to userdefined61 for group
            // 1.
            for (int i = 1; i <= 6; i++) {
                run.add("field:entity" + g + ".userdefined" + i + g + "=int");
            }
        }
        // Caller steps run after all the declarations, so every field exists before the first
        // action.
        run.addAll(Arrays.asList(steps));
        return Launcher.run(run.toArray(new String[0]));
    }

    /**
     * In LM-01's editor, a mapping added (bar_add, its base info LM-05 handed back) empties the editor; its two groups filled (2001, 1001) and
     * saved make a new mapping beside LM-01, which keeps its name and groups.
     */
    @Test
    void aMappingAddedInAnotherMappingsEditorIsSavedAsANewOne() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // bar_add opens the base info dialog with a DEFAULT- number; the closed dialog hands back
        // LM-05 with no effective rows, and group 1 then gets 2001 and group 2 gets 1001, each
        // with linkagetype 1, before the save.
        String out = editor(data, "item:bar_add", "closed:addBaseInfo={\"number\":\"LM-05\",\"name\":\"Debt again\",\"description\":\"\",\"effective\":{\"size\":0}}",
                "rowclick:entity1=0", "closed:backfill={\"Account\":\"2001\"}", "set:entity1.linkagetype1[0]=1", "tabselect:tabap=tabpageap2",
                "rowclick:entity2=0", "closed:backfill={\"Account\":\"1001\"}", "set:entity2.linkagetype2[0]=1", "item:bar_save");
        assertTrue(out.contains("showForm: bcm_linkagebaseinfoset {number=DEFAULT-") && out.contains("\nshowSuccessNotification: 保存成功。\n"), out);
        // LM-01 keeps its name, and LM-05 is stored as a third mapping.
        assertEquals("LM-01 Cash to debt, LM-02 Debt to cash, LM-05 Debt again", numbers(data));
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(2).getJSONArray("entryentity");
        // The new mapping's first two entry rows hold 2001 and 1001, the group 1 row first.
        assertEquals("2001 1001", rows.getJSONObject(0).getJSONObject("account").get("number") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /**
     * A second row of LM-01's first group (1001) made a target gets the weight its group has left: none, as the first row holds all 100; the
     * save is then refused for want of that row's weight.
     */
    @Test
    void aTargetRowWithNoWeightLeftInItsGroupIsNotSaved() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // Row 1 is the second row of group 1; it gets account 1001 and linkagetype 2, and then the
        // save is tried.
        String out = editor(data, "rowclick:entity1=1", "closed:backfill={\"Account\":\"1001\"}", "set:entity1.linkagetype1[1]=2", "item:bar_save");
        // The weight set on the new row is 0 because the first row holds all 100; the save must be
        // refused with a tip that names group Source and row 2, and no success may be printed.
        assertTrue(out.contains("setValue: weight1[1] = 0\n") && out.contains("\nshowTipNotification: 请选择分组“Source“第 2行权重值。\n")
                && !out.contains("保存成功"), out);
        // The store still has one row in group 1, so nothing was saved.
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").stream()
                .filter(r -> ((JSONObject) r).getIntValue("groupnum") == 1).count());
    }

    /** Groups added to LM-01's two (bar_addgroup) open the hidden tabs up to the tenth; an eleventh is refused. */
    @Test
    void aMappingHoldsAtMostTenGroups() throws Exception {
        // LM-01 has 2 groups: eight adds bring it to 10, and the ninth add is refused.
        String[] steps = new String[9];
        Arrays.fill(steps, "item:bar_addgroup");
        String out = editor(J22Files.copy("linkage_store_mappings.json"), steps);
        // Tab 10 must become visible, and exactly one tip may be printed, since the first and the
        // last index of showTip are the same.
        assertTrue(out.contains("setVisible: [tabpageap10] = true\n") && out.contains("\nshowTipNotification: 最多只能有10个分组。\n")
                && out.indexOf("showTip") == out.lastIndexOf("showTip"), out);
    }

    /** Enabling LM-01, enabled already (j22/linkage_enabled.json), with LM-02 enables LM-02 and counts LM-01 as failed. */
    @Test
    void enablingAMappingThatIsEnabledAlreadyCountsItAsFailed() throws Exception {
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_enabled.json");
        // Both mappings are selected in the list; enable asks for confirmation, answered Yes.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456",
                "select:billlistap=bcm_linkagemapping:701,702", "item:bar_enable", "confirm:comfirm_enable=Yes");
        // The tip reports one enabled and one failed, then names LM-01 as already enabled.
        assertTrue(out.endsWith("showTipNotification: 成功启用1条，失败1条。\n存在已启用的数据不能再次启用。[LM-01]\n"), out);
        // Status of both stored mappings joined by a space: both must be "1" after the run.
        assertEquals("1 1", J08Data.read(data).getJSONArray("bcm_linkagemapping").stream().map(m -> ((JSONObject) m).getString("status"))
                .collect(Collectors.joining(" ")));
    }

    /** A mapping imported with an effective row (FY2026, this year, j22/linkage_import_effective.json) keeps it; one naming an unknown year is skipped. */
    @Test
    void anImportedMappingKeepsItsEffectiveYearAndAnUnknownYearIsRefused() throws Exception {
        // linkage_effective.json declares the year FY2026 that the import file names.
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_effective.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_effective.json").toString(), "data:" + data, "importtype=new");
        // Row 0 must be imported and row 1 skipped with the unknown-year message.
        assertTrue(out.startsWith("row 0: imported [") && out.endsWith("row 1: skipped [财年编码不存在]\n"), out);
        // Only LM-07 is added, after the two stored mappings.
        assertEquals("LM-01 Cash to debt, LM-02 Debt to cash, LM-07 Cash to debt FY2026", numbers(data));
        JSONObject effective = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(2).getJSONArray("effective").getJSONObject(0);
        // applytype, effective year number and yearscope of the new mapping's first effective row
        // are joined, so one string checks all three.
        assertEquals("1 FY2026 1", effective.get("applytype") + " " + effective.getJSONObject("effectiveyear").get("number") + " " + effective.get("yearscope"));
    }

    /* J25: mappings LM-01 (701) and LM-02 (702) of model 1, scenario 22 in j22/linkage_store_mappings.json. */
    /** An import of type "overridenew" (j22/linkage_import_override.json) replaces the stored LM-01 by the imported one and adds LM-09, which the store lacks. */
    @Test
    void anOverrideOrNewImportReplacesTheStoredMappingAndAddsTheNewOne() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_override.json").toString(), "data:" + data, "importtype=overridenew");
        // With overridenew both rows are imported, and each reports a numeric id in brackets.
        assertTrue(out.matches("row 0: imported \\[\\d+\\]\nrow 1: imported \\[\\d+\\]\n"), out);
        JSONArray mappings = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        assertEquals(3, mappings.size());
        // Order after the import: LM-02 first, the replaced LM-01 with its new name, then LM-09
        // added at the end.
        assertEquals("LM-02 LM-01 Debt to cash, revised LM-09 Not stored", mappings.getJSONObject(0).get("number") + " " + mappings.getJSONObject(1).get("number")
                + " " + mappings.getJSONObject(1).get("name") + " " + mappings.getJSONObject(2).get("number") + " " + mappings.getJSONObject(2).get("name"));
    }

    /**
     * A new mapping's editor on model 1's templates (j08 model and templates, T01 and T02 in use, j22/linkage_tree.json) shows its template
     * tree by number and name; the show type "1" rebuilds it by names only, "2" by number and name again (stand-in step tree:).
     */
    @Test
    void theTemplateTreeIsShownByNameOnlyOrByNumberAndName() throws Exception {
        // The tree step prints the template tree; it runs three times: as the editor opens, after
        // showtype 1 and after showtype 2.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J08Data.model("templates.json",
                "../j22/linkage_tree.json"), "param:modelId=1", "param:scenarioId=\"221\"", "param:templateId=\"0\"",
                "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", "tree:treeview_template", "set:showtype=1",
                "tree:treeview_template", "set:showtype=2", "tree:treeview_template");
        // All lines but the tree dumps are removed; only the first build focuses node 70, the
        // rebuilds print focus=null.
        assertEquals("tree: treeview_template [70 All [80 T01 Balance, 71 BS Balance sheets [81 T02 Income]]] focus=70\n"
                + "tree: treeview_template [70 All [80 Balance, 71 Balance sheets [81 Income]]] focus=null\n"
                + "tree: treeview_template [70 All [80 T01 Balance, 71 BS Balance sheets [81 T02 Income]]] focus=null\n",
                out.replaceAll("(?m)^(?!tree: ).*\n", ""));
    }

    /**
     * In model 1 with a MyCompany dimension (j22/linkage_mycompany.json), an imported mapping's rows (j22/linkage_import_mycompany.json)
     * keep their own company MC01, not a leaf, with all its detail members, and show it; a mapping naming an unknown company is skipped. In the
     * imported mapping's editor, a row's members double-clicked open its picker with MC01 among them.
     */
    @Test
    void importedRowsKeepTheirOwnCompanyAndAnUnknownOneIsRefused() throws Exception {
        // linkage_mycompany.json adds the MyCompany dimension and member MC01 to model 1.
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_mycompany.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_mycompany.json").toString(), "data:" + data, "importtype=new");
        // Row 0 must be imported with its id; row 1 must be skipped because its company is not in
        // the system.
        assertTrue(out.matches("row 0: imported \\[\\d+\\]\nrow 1: skipped \\[我方组织成员在系统中不存在\\]\n"), out);
        JSONArray mappings = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        JSONObject row = mappings.getJSONObject(2).getJSONArray("entryentity").getJSONObject(0);
        // The stored row keeps MC01 with mycompanyrange 90, and dimshow holds the account, company
        // and intercompany texts.
        assertEquals("LM-07 MC01 90 【科目！Debt】 【我方组织！Own group的所有下级明细成员】 【往来组织！No IC】 ", mappings.getJSONObject(2).get("number") + " "
                + row.getJSONObject("mycompany").get("number") + " " + row.get("mycompanyrange") + " " + row.get("dimshow"));
        assertEquals(3, mappings.size());
        // The editor opens the imported mapping by the id it was stored with, then double-clicks
        // the member text of its row 0.
        String editor = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"" + mappings.getJSONObject(2).get("id") + "\"", "celldblclick:entity1=showtext1,0");
        // The prefix "showForm: bcm_linkagedimselect {defaultDim=" is 43 characters long (10 + 20
        // + 13), so adding 43 starts right at the serialized member list.
        String shown = editor.substring(editor.lastIndexOf("showForm: bcm_linkagedimselect {defaultDim=") + 43);
        List<Map<String, Object>> members = ObjectSerialUtil.deSerializedBytes(shown.substring(0, shown.indexOf(',')));
        // MC01 is in the picker defaults with its company member model, between the account and
        // the intercompany member.
        assertEquals("[2001 bcm_accountmembertree, MC01 bcm_mycompanymembertree, ICNone bcm_icmembertree]", members.stream()
                .map(m -> m.get("number") + " " + m.get("membermodel")).collect(Collectors.toList()).toString());
    }

    /* J25: model 1 of j22/linkage_store_mappings.json (mapping LM-01) with j22/linkage_effective.json. */
    /** In a mapping's base info (bcm_linkagebaseinfoset) the effective year picker lists the model's years, the period picker its leaf periods only. */
    @Test
    void theEffectivePeriodPickerOffersTheModelsLeafPeriods() throws Exception {
        // Year and period columns are declared as member fields; a row is added, then the pickers
        // of both columns are opened.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + J08Data.join("../j22/linkage_store_mappings.json",
                "../j22/linkage_effective.json"), "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22", "param:number=LM-09", "field:entryentity.yearcol=bcm_fymembertree",
                "field:entryentity.periodcol=bcm_periodmembertree", "item:addrow", "f7:yearcol", "f7:periodcol");
        // Each f7 line prints the picker's filters: the year picker is filtered to model 1, the
        // period picker to model 1 and leaf members.
        assertTrue(out.matches("(?s).*\nf7: yearcol \\S+ \\{} \\[model = 1] \\[]\nf7: periodcol \\S+ \\{} \\[model = 1, isleaf = true] \\[]\n"), out);
    }

    /** On the mapping list (bcm_linkagemappinglist) with no model chosen, the scenario picker is refused until one is. */
    @Test
    void theListsPickersWaitForAModel() throws Exception {
        // No KEY_MODEL_ID parameter and no set:model step, so the model stays empty when the
        // scenario picker is opened.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "app:cm", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "f7:scenario");
        // The picker must end in an exception and its f7 line must never be printed.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 请先选择体系。\n") && !out.contains("f7: scenario"), out);
    }

    /** A user whose role may only view the mapping list (j22/linkage_view_only.json) is refused updating the link tags (bar_updatelinktag, the edit item); no cell is tagged. */
    @Test
    void aUserWhoMayOnlyViewMappingsDoesNotUpdateTheLinkTags() throws Exception {
        // linkage_view_only.json gives the user a role that only lets them view the mapping list.
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_view_only.json");
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456", "item:bar_updatelinktag");
        // The run must end with the permission exception, and no success message may be printed.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限！\n") && !out.contains("成功"), out);
        // The first template's sheet data is read back from the store after the run.
        String sheet = J08Data.read(data).getJSONArray("bcm_templateentity").getJSONObject(0).getString("data");
        // Cell (2, 1) is the data cell that the pick tests use; it must carry no linkIds value, so
        // no tag was written.
        assertNull(JsonSerializerUtil.toSpreadManager(sheet).getBook().getSheet(0).getCell(2, 1).getUserObject("linkIds"));
    }
}

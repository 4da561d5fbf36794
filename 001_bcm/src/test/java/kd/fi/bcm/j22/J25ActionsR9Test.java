package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J25), round 9: mappings LM-01 (701) and LM-02 (702) of model 1, scenario 22 in j22/linkage_store_mappings.json. */
class J25ActionsR9Test {

    private static String numbers(Path data) throws Exception {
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
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_override.json").toString(), "data:" + data, "importtype=override");
        assertTrue(out.startsWith("row 0: imported [") && out.endsWith("row 1: imported [] [本条数据不存在，覆盖失败]\n"), out);
        assertEquals("LM-02 Debt to cash, LM-01 Debt to cash, revised", numbers(data));
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(1).getJSONArray("entryentity");
        assertEquals("1 2001 2 1001", rows.getJSONObject(0).get("groupnum") + " " + rows.getJSONObject(0).getJSONObject("account").get("number") + " "
                + rows.getJSONObject(1).get("groupnum") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /** LM-01's editor (bcm_linkagemappingconfig, as the list opens it) with the steps given. */
    static String editor(Path data, String... steps) {
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data,
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\""));
        // the groups' fields, as the editor's form metadata declares them (rows the editor adds hold them)
        for (String g : new String[] {"1", "2"}) {
            for (String f : "linkagetype showtext dimshow account audittrial changetype mycompany intercompany template weight operator accountrange audittrialrange mycompanyrange intercompanyrange"
                    .split(" ")) {
                run.add("field:entity" + g + "." + f + g + "=" + (f.startsWith("showtext") || f.startsWith("dimshow") || f.startsWith("linkagetype") ? "text"
                        : f.endsWith("range") || f.equals("weight") || f.equals("operator") ? "int" : "long"));
            }
            for (int i = 1; i <= 6; i++) {
                run.add("field:entity" + g + ".userdefined" + i + g + "=int");
            }
        }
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
        String out = editor(data, "item:bar_add", "closed:addBaseInfo={\"number\":\"LM-05\",\"name\":\"Debt again\",\"description\":\"\",\"effective\":{\"size\":0}}",
                "rowclick:entity1=0", "closed:backfill={\"Account\":\"2001\"}", "set:entity1.linkagetype1[0]=1", "tabselect:tabap=tabpageap2",
                "rowclick:entity2=0", "closed:backfill={\"Account\":\"1001\"}", "set:entity2.linkagetype2[0]=1", "item:bar_save");
        assertTrue(out.contains("showForm: bcm_linkagebaseinfoset {number=DEFAULT-") && out.contains("\nshowSuccessNotification: 保存成功。\n"), out);
        assertEquals("LM-01 Cash to debt, LM-02 Debt to cash, LM-05 Debt again", numbers(data));
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(2).getJSONArray("entryentity");
        assertEquals("2001 1001", rows.getJSONObject(0).getJSONObject("account").get("number") + " " + rows.getJSONObject(1).getJSONObject("account").get("number"));
    }

    /**
     * A second row of LM-01's first group (1001) made a target gets the weight its group has left: none, as the first row holds all 100; the
     * save is then refused for want of that row's weight.
     */
    @Test
    void aTargetRowWithNoWeightLeftInItsGroupIsNotSaved() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        String out = editor(data, "rowclick:entity1=1", "closed:backfill={\"Account\":\"1001\"}", "set:entity1.linkagetype1[1]=2", "item:bar_save");
        assertTrue(out.contains("setValue: weight1[1] = 0\n") && out.contains("\nshowTipNotification: 请选择分组“Source“第 2行权重值。\n")
                && !out.contains("保存成功"), out);
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").stream()
                .filter(r -> ((JSONObject) r).getIntValue("groupnum") == 1).count());
    }

    /** Groups added to LM-01's two (bar_addgroup) open the hidden tabs up to the tenth; an eleventh is refused. */
    @Test
    void aMappingHoldsAtMostTenGroups() throws Exception {
        String[] steps = new String[9];
        Arrays.fill(steps, "item:bar_addgroup");
        String out = editor(J22Files.copy("linkage_store_mappings.json"), steps);
        assertTrue(out.contains("setVisible: [tabpageap10] = true\n") && out.contains("\nshowTipNotification: 最多只能有10个分组。\n")
                && out.indexOf("showTip") == out.lastIndexOf("showTip"), out);
    }

    /** Enabling LM-01, enabled already (j22/linkage_enabled.json), with LM-02 enables LM-02 and counts LM-01 as failed. */
    @Test
    void enablingAMappingThatIsEnabledAlreadyCountsItAsFailed() throws Exception {
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_enabled.json");
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456",
                "select:billlistap=bcm_linkagemapping:701,702", "item:bar_enable", "confirm:comfirm_enable=Yes");
        assertTrue(out.endsWith("showTipNotification: 成功启用1条，失败1条。\n存在已启用的数据不能再次启用。[LM-01]\n"), out);
        assertEquals("1 1", J08Data.read(data).getJSONArray("bcm_linkagemapping").stream().map(m -> ((JSONObject) m).getString("status"))
                .collect(Collectors.joining(" ")));
    }

    /** A mapping imported with an effective row (FY2026, this year, j22/linkage_import_effective.json) keeps it; one naming an unknown year is skipped. */
    @Test
    void anImportedMappingKeepsItsEffectiveYearAndAnUnknownYearIsRefused() throws Exception {
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_effective.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_effective.json").toString(), "data:" + data, "importtype=new");
        assertTrue(out.startsWith("row 0: imported [") && out.endsWith("row 1: skipped [财年编码不存在]\n"), out);
        assertEquals("LM-01 Cash to debt, LM-02 Debt to cash, LM-07 Cash to debt FY2026", numbers(data));
        JSONObject effective = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(2).getJSONArray("effective").getJSONObject(0);
        assertEquals("1 FY2026 1", effective.get("applytype") + " " + effective.getJSONObject("effectiveyear").get("number") + " " + effective.get("yearscope"));
    }
}

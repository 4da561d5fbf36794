package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J25), round 10: mappings LM-01 (701) and LM-02 (702) of model 1, scenario 22 in j22/linkage_store_mappings.json. */
class J25ActionsR10Test {

    /** An import of type "overridenew" (j22/linkage_import_override.json) replaces the stored LM-01 by the imported one and adds LM-09, which the store lacks. */
    @Test
    void anOverrideOrNewImportReplacesTheStoredMappingAndAddsTheNewOne() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_override.json").toString(), "data:" + data, "importtype=overridenew");
        assertTrue(out.matches("row 0: imported \\[\\d+\\]\nrow 1: imported \\[\\d+\\]\n"), out);
        JSONArray mappings = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        assertEquals(3, mappings.size());
        assertEquals("LM-02 LM-01 Debt to cash, revised LM-09 Not stored", mappings.getJSONObject(0).get("number") + " " + mappings.getJSONObject(1).get("number")
                + " " + mappings.getJSONObject(1).get("name") + " " + mappings.getJSONObject(2).get("number") + " " + mappings.getJSONObject(2).get("name"));
    }

    /**
     * A new mapping's editor on model 1's templates (j08 model and templates, T01 and T02 in use, j22/linkage_tree.json) shows its template
     * tree by number and name; the show type "1" rebuilds it by names only, "2" by number and name again (stand-in step tree:).
     */
    @Test
    void theTemplateTreeIsShownByNameOnlyOrByNumberAndName() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + J08Data.model("templates.json",
                "../j22/linkage_tree.json"), "param:modelId=1", "param:scenarioId=\"221\"", "param:templateId=\"0\"",
                "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", "tree:treeview_template", "set:showtype=1",
                "tree:treeview_template", "set:showtype=2", "tree:treeview_template");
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
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_mycompany.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_mycompany.json").toString(), "data:" + data, "importtype=new");
        assertTrue(out.matches("row 0: imported \\[\\d+\\]\nrow 1: skipped \\[我方组织成员在系统中不存在\\]\n"), out);
        JSONArray mappings = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        JSONObject row = mappings.getJSONObject(2).getJSONArray("entryentity").getJSONObject(0);
        assertEquals("LM-07 MC01 90 【科目！Debt】 【我方组织！Own group的所有下级明细成员】 【往来组织！No IC】 ", mappings.getJSONObject(2).get("number") + " "
                + row.getJSONObject("mycompany").get("number") + " " + row.get("mycompanyrange") + " " + row.get("dimshow"));
        assertEquals(3, mappings.size());
        String editor = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"" + mappings.getJSONObject(2).get("id") + "\"", "celldblclick:entity1=showtext1,0");
        String shown = editor.substring(editor.lastIndexOf("showForm: bcm_linkagedimselect {defaultDim=") + 43);
        List<Map<String, Object>> members = ObjectSerialUtil.deSerializedBytes(shown.substring(0, shown.indexOf(',')));
        assertEquals("[2001 bcm_accountmembertree, MC01 bcm_mycompanymembertree, ICNone bcm_icmembertree]", members.stream()
                .map(m -> m.get("number") + " " + m.get("membermodel")).collect(Collectors.toList()).toString());
    }
}

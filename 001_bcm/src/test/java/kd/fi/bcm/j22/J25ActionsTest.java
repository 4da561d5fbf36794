package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J25), round 6: the mappings LM-01 (701: groups Source, Target) and LM-02 (702) of j22/linkage_store_mappings.json; LM-03 of j22/linkage_tags.json. */
class J25ActionsR6Test {

    /**
     * In the editor of LM-01, members picked for the first row of the Source group (the member dialog closing, "backfill") fill the row: the parent
     * account 1000 reads as all its detail members; numbers instead of names show the numbers. Closing asks to save the change, and Yes saves it.
     */
    @Test
    void membersPickedForARowAreSavedWhenTheEditorIsClosed() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "rowclick:entity1=0", "closed:backfill={\"Account\":\"1000\"}",
                "item:bar_shownum", "close", "confirm:change2save_comfirm=Yes");
        assertTrue(out.contains("setValue: showtext1[0] = 【Account！Assets的所有下级明细成员】 \n"), out);
        assertTrue(out.contains("setValue: showtext1[0] = 【Account！1000的所有下级明细成员】 \n"), out);
        assertTrue(out.contains("showConfirm: 数据已修改，是否要保存？ [change2save_comfirm]\n") && out.contains("parent.showSuccessNotification: 保存成功。\n"), out);
        JSONObject row = J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(40L, row.getJSONObject("account").getLongValue("id"));
        assertEquals(90, row.getIntValue("accountrange"));
    }

    /** The list opens the editor of a mapping whose number is clicked, and of a new mapping once its base info comes back from the base info dialog. */
    @Test
    void theListOpensTheEditorOfAClickedOrANewMapping() throws Exception {
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"), "app:cm",
                "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456", "select:billlistap=bcm_linkagemapping:702", "hyperlink:billlistap=number,bcm_linkagemapping:702",
                "closed:addLinkageMapping={\"number\":\"LM-09\",\"name\":\"New\",\"description\":\"d\"}"};
        String out = Launcher.run(list);
        assertTrue(out.contains("parent.showForm: bcm_linkagemappingconfig {viewId=702, modelId=1, templateId=0, scenarioId=22}\n"), out);
        assertTrue(out.endsWith("parent.showForm: bcm_linkagemappingconfig {baseInfo={number=LM-09, name=New, description=d}, modelId=1, templateId=0, scenarioId=22}\n"), out);
    }

    /** A template clicked in the list's tree lists the mappings of its template group: T02 (T01's group) shows LM-03, which maps T01; T03 none. */
    @Test
    void aTemplateClickedInTheTreeListsTheMappingsOfItsGroup() throws Exception {
        Path data = J08Data.join("model.json", "templates.json", "../j22/linkage_tags.json");
        for (String template : new String[] {"81", "82"}) {
            String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                    "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221", "nodeclick:treeviewap=" + template,
                    "list@billlistap:number");
            assertEquals("81".equals(template), out.endsWith("\nrow: {id=703, number=LM-03}\n"), out);
        }
    }

    /** The base info dialog (bcm_linkagebaseinfoset, as the list opens it for a new mapping) refuses a number another mapping of the scenario has. */
    @Test
    void theBaseInfoRefusesANumberTheScenarioHasAlready() throws Exception {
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
        String pick = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json"), "param:modelId=1", "param:scenarioId=\"221\"", "param:templateId=\"80\"",
                "param:baseInfo={\"number\":\"LM-05\",\"name\":\"New\",\"description\":\"\"}", pick, pick, "show:entity1");
        assertEquals(1, out.split("setValue: showtext1\\[0]", -1).length - 1, out);
        assertTrue(out.matches("(?s).*\nshow: entity1 = \\[\\{showtext1=【Account！Cash】 【InternalCompany！None】 , account1=212, accountrange1=10, .*intercompany1=291, intercompanyrange1=10, template1=80, .*"), out);
    }
}

package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/** Issue 20 (J25), round 11: model 1 of j22/linkage_store_mappings.json (mapping LM-01) with j22/linkage_effective.json. */
class J25ActionsR11Test {

    /** In a mapping's base info (bcm_linkagebaseinfoset) the effective year picker lists the model's years, the period picker its leaf periods only. */
    @Test
    void theEffectivePeriodPickerOffersTheModelsLeafPeriods() throws Exception {
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + J08Data.join("../j22/linkage_store_mappings.json",
                "../j22/linkage_effective.json"), "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22", "param:number=LM-09", "field:entryentity.yearcol=bcm_fymembertree",
                "field:entryentity.periodcol=bcm_periodmembertree", "item:addrow", "f7:yearcol", "f7:periodcol");
        assertTrue(out.matches("(?s).*\nf7: yearcol \\S+ \\{} \\[model = 1] \\[]\nf7: periodcol \\S+ \\{} \\[model = 1, isleaf = true] \\[]\n"), out);
    }

    /** On the mapping list (bcm_linkagemappinglist) with no model chosen, the scenario picker is refused until one is. */
    @Test
    void theListsPickersWaitForAModel() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "app:cm", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "f7:scenario");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 请先选择体系。\n") && !out.contains("f7: scenario"), out);
    }

    /** A user whose role may only view the mapping list (j22/linkage_view_only.json) is refused updating the link tags (bar_updatelinktag, the edit item); no cell is tagged. */
    @Test
    void aUserWhoMayOnlyViewMappingsDoesNotUpdateTheLinkTags() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_view_only.json");
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456", "item:bar_updatelinktag");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限！\n") && !out.contains("成功"), out);
        String sheet = J08Data.read(data).getJSONArray("bcm_templateentity").getJSONObject(0).getString("data");
        assertNull(JsonSerializerUtil.toSpreadManager(sheet).getBook().getSheet(0).getCell(2, 1).getUserObject("linkIds"));
    }
}

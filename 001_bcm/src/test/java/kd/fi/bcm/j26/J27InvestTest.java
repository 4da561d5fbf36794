/*
 * Covers four separate cases, each on its own store. An elimination template import tries to
 * update a row under another template's name. A copy from another period is started with the
 * scenario empty. A recalculation runs on a model with no relation settings. A static relation row
 * without its minority ratio is imported. The imports go through Launcher.run with the row text,
 * the store and the parent values each plugin needs.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvElimTemplatetImportPlugin;
import kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J27: an elimination template updated by import to another template's name; the elimination sheets copied from a period without a scenario.
 * The relation search's recalculation (as J27RecalculateTest) and static ratio import (as J27RelationImportModesTest) on plain input.
 */
class J27InvestTest {

    @Test
    void anUpdateTakingAnotherTemplatesNameIsRefused() throws Exception {
        // j26/invelim.json: IE01 "Enabled elimination" of model 6; j27/invelim-second.json: IE02 "Second elimination"
        String data = J26Data.copy("j26/invelim.json", "j27/invelim-second.json");
        // The row text is read from the resource and edited. The locale name object becomes IE01's
        // plain name, and billno IE02 is put first in the row. The override import then tries to
        // rename IE02 to IE01's name.
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "invelim-rows.json")), StandardCharsets.UTF_8)
                .replace("{\"zh_CN\":\"Equity elimination\"}", "\"Enabled elimination\"").replace("{\"model\"", "{\"billno\":\"IE02\",\"model\"");
        // The parent model 6 is given through the parent cache, and the import type is override,
        // so an existing row is updated.
        String out = Launcher.run("import", InvElimTemplatetImportPlugin.class.getName(), "bcm_invelimtemplate", row, "data:" + data,
                "parentcache:KEY_MODEL_ID=6", "importtype=override");
        // The error reports that the name and model combination is already used by another record.
        assertTrue(out.contains("“名称”、“体系”的组合值与其他表单重复。"), out);
        // IE02, at index 1, keeps its old name, so the refused row changed nothing.
        assertEquals("Second elimination", J26Data.read(data).getJSONArray("bcm_invelimtemplate").getJSONObject(1).getJSONObject("name").getString("_locale"));
    }

    @Test
    void copyingFromAnotherPeriodWithoutAScenarioAsksForTheSelection() throws Exception {
        // The scenario is set to nothing while model, year, period and scheme are filled, so the
        // refusal comes from the missing scenario alone.
        String out = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, J26Data.copy("j26/invcase.json"),
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "field:cslscheme=bcm_cslscheme", "set:model=3", "set:year=32", "set:period=36", "set:cslscheme=33", "set:scenario=", "item:btn_copyfrom");
        assertTrue(out.endsWith("showErrorNotification: 请选择体系，视图，财年，期间。\n"), out);
    }

    /** A model with no relation settings recalculates at two decimals, and its log holds the text of what was done. */
    @Test
    void aModelWithoutRelationSettingsIsRecalculatedAndLogged() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/recalc.json").toString();
        JSONObject store = J26Data.read(data);
        // Removing bcm_invrelationset leaves the model with no relation settings.
        store.remove("bcm_invrelationset");
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The recalculation dialog is closed with static ratios on, dynamic ratios off, and
        // calcType and calcRange both 1.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:btn_recalculate",
                "closed:bcm_recalculateform={\"staticstock\":\"true\",\"dynamicstock\":\"false\",\"calcType\":\"1\",\"calcRange\":\"1\"}");
        // The trace ends with the temporary cache map being removed from the page cache.
        assertTrue(out.endsWith("pageCache.remove: tempCacheMap\n"), out);
        JSONObject computed = J26Data.read(data).getJSONArray("bcm_invrelation").getJSONObject(0);
        // All three values have two decimals. The confirmed 60.00 and the minority 40.00 add up to
        // 100.00.
        assertEquals("60.00 60.00 40.00", computed.get("equvscale") + " " + computed.get("confirmscale") + " " + computed.get("minconfirmscale"));
        Object content = J26Data.read(data).getJSONArray("bcm_invrelationlog").getJSONObject(0).get("opcontent");
        // The log's opcontent must be a non-empty string. An empty or missing value fails, and its
        // text is shown.
        assertTrue(content instanceof String && !((String) content).isEmpty(), String.valueOf(content));
    }

    /** A row of a direct relation without its minority ratio is refused with messages, not by a failed import. */
    @Test
    void aStaticRowWithoutMinorityRatioIsRefused() throws Exception {
        String data = J26Data.copy("j26/invcase.json", "j26/relfields.json");
        // The minconfirmscale pair is cut out of the row text, so the direct relation row arrives
        // without its minority ratio.
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "relation-rows.json")), StandardCharsets.UTF_8)
                .replace(",\"minconfirmscale\":\"40\"", "");
        // The parent form's model, scheme, scenario, year and period are set as base data. The
        // cache marks the root with node 34 selected and carries a serialized list holding only
        // "34" as delOrgMenberPerm.
        String out = Launcher.run("import", InvRelationSearchImportNewPlugin.class.getName(), "bcm_invrelation", row, "data:" + data,
                "parentset:model=bcm_model:3", "parentset:cslscheme=bcm_cslscheme:33", "parentset:scenario=bcm_scenemembertree:31",
                "parentset:year=bcm_fymembertree:32", "parentset:period=bcm_periodmembertree:36", "parentcache:isroot=true", "parentcache:nodeSelected=34",
                "parentcache:delOrgMenberPerm=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList("34"))), "importtype=new");
        // The response carries row 0 as not successful, under the key spelled sucess, with a
        // message about the ratios having to add up to 100%.
        assertTrue(out.contains("\"sucess\":false,\"index\":0,\"id\":0,\"message\":\"") && out.contains("之和为100%"), out);
    }
}

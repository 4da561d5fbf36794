/*
 * Covers elimination template imports, run through Launcher with the row fixture and model 6 in
 * the parent cache, and the relation search toolbar, run as a form. Index 0 of bcm_invelimtemplate
 * is the enabled IE01 already in the data, so a newly imported template sits at index 1.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J27: elimination templates imported from the template list of model M06 (data j26/invelim.json: catalog C1, scenario MRpt, process
 * EJE, direct holding type 2, accounts LTI and EQ; template IE01 enabled); the relation search's toolbar (data j26/invcase.json).
 */
class J27InvestActionsTest {

    /**
     * Builds the launcher arguments: the command, plugin class, entity, row JSON and data file
     * come first, followed by options such as parent cache entries or the import type.
     */
    private static String importRows(String data, String rows, String... options) {
        String[] args = new String[5 + options.length];
        args[0] = "import";
        args[1] = InvElimTemplatetImportPlugin.class.getName();
        args[2] = "bcm_invelimtemplate";
        args[3] = rows;
        args[4] = "data:" + data;
        System.arraycopy(options, 0, args, 5, options.length);
        return Launcher.run(args);
    }

    /**
     * Reads the row fixture as UTF-8, relative to the working directory; the tests vary it by
     * string replacement.
     */
    private static String rows() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "invelim-rows.json")), StandardCharsets.UTF_8);
    }

    @Test
    void acceptedTemplateIsSavedWithItsMembersScenariosAndParsedFormulas() throws Exception {
        String data = J26Data.copy("j26/invelim.json");
        String out = importRows(data, rows(), "parentcache:KEY_MODEL_ID=6");
        // The result key is spelled sucess, and the check only needs the start of the first row's
        // entry.
        assertTrue(out.contains("result: {\"data\":[{\"sucess\":true,\"index\":0,"), out);
        JSONObject tpl = J26Data.read(data).getJSONArray("bcm_invelimtemplate").getJSONObject(1);
        // The new template gets the first generated bill number, plus the ids the data holds for
        // its process, catalog, relation type and scenario.
        assertEquals("bcm_invelimtemplate-000001", tpl.getString("billno"));
        assertEquals(67L, tpl.getLongValue("process"));
        assertEquals(69L, tpl.getLongValue("templatecatalog"));
        assertEquals(70L, tpl.getLongValue("invrelatypebase"));
        assertEquals(68L, tpl.getJSONArray("scenarios").getJSONObject(0).getJSONObject("scenariomeb").getLongValue("id"));
        JSONArray entries = tpl.getJSONArray("invelimtplentry");
        assertEquals(2, entries.size());
        // the balance formula shown by its name, the source kept
        assertEquals(65L, entries.getJSONObject(0).getJSONObject("account").getLongValue("id"));
        assertEquals("平衡数", entries.getJSONObject(0).getString("ruleexprdept"));
        assertEquals("bn()", entries.getJSONObject(0).getString("ruleexprsource"));
        assertEquals("100", entries.getJSONObject(1).getString("ruleexpr"));
    }

    @Test
    void enabledTemplateIsNotUpdatedAndASecondBalanceRowIsRefused() throws Exception {
        String data = J26Data.copy("j26/invelim.json");
        // Putting billno IE01 before name makes the row point at the enabled template, which
        // importtype overridenew would update, so the import is refused.
        String enabled = importRows(data, rows().replace("\"name\":", "\"billno\":\"IE01\",\"name\":"), "parentcache:KEY_MODEL_ID=6",
                "importtype=overridenew");
        assertTrue(enabled.contains("[数据已启用，不可更新。, 校验失败，请按提示修改后重新导入。]"), enabled);
        // Changing the second entry's formula from 100 to bn() gives two balance rows, and row 1
        // is refused.
        String twoBalances = importRows(data, rows().replace("\"ruleexpr\":\"100\"", "\"ruleexpr\":\"bn()\""), "parentcache:KEY_MODEL_ID=6");
        assertTrue(twoBalances.contains("row 1: [模板平衡数最多设置一行。, 校验失败，请按提示修改后重新导入。]"), twoBalances);
        // Neither run stored anything, so only the original template remains.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_invelimtemplate").size());
    }

    @Test
    void relationSearchStartsTheRelationImportWithItsPlugInAndNeedsAnOrgToRecalculate() throws Exception {
        // One run clicks import, recalculate and copy-data in turn, with no org chosen and no
        // scenario, year or period set.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, J26Data.copy("j26/invcase.json"), "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "item:btn_import", "item:btn_recalculate", "item:btn_copydata");
        // The import start page receives the relation entity and model 3, plus this package's
        // import plugin, enabled.
        assertTrue(out.contains("showForm: bos_importstart {BillFormId=bcm_invrelation, ListName=股权关系查询-静态股比, modelid=3, plugins=[{Type=0, "
                + "_Type_=Plugin, ClassName=kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin, Enabled=true, rowKey=null, modelid=3}], "
                + "BcmModelId=3, ServiceAppId=cm}\nshowTipNotification: 请选择重算的组织。\n"), out);
        // copying the structure from another period needs the full selection
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 体系，情景，财年，期间不能为空\n"), out);
    }
}

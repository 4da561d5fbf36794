/*
 * Opens the equity template import page with model, scenario and catalog parameters, uploads a
 * file and confirms. It checks the message or exception and the templates stored. run puts the
 * three parameters first and appends the test's steps, so every run sees the model and catalog
 * before any upload.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvTmplImportPlugin;

/**
 * J27: the equity template file import (model 3 of j26/invcase.json, its extension model EXT1): a file of two templates
 * (j26/invtmpl-two.json: IT01 on EXT1, IT02 on EXT9 which the model lacks), a file of another type, an upload removed, and
 * a catalog that is no template category.
 */
class J27TemplateFileImportTest {

    private static final String FORM = "bcm_invtmplimport";
    private static final String FILE = "upload:attachmentpanelap=src/test/resources/j26/invtmpl-two.json";

    private static String run(String data, String catalog, String... steps) {
        // The array is sized three plus the steps. The parameters fill slots 0 to 2 and the steps
        // are copied from slot 3.
        String[] all = new String[3 + steps.length];
        all[0] = "param:KEY_MODEL_ID=\"3\"";
        all[1] = "param:KEY_SCENARIO_ID=\"31\"";
        all[2] = "param:templatecatalog=\"" + catalog + "\"";
        System.arraycopy(steps, 0, all, 3, steps.length);
        return J26Data.form(FORM, InvTmplImportPlugin.class, data, all);
    }

    @Test
    void aFileOfOneGoodAndOneBadTemplateImportsTheGoodOneAndSaysSo() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        String out = run(data, "37", FILE, "click:btnok");
        // One template is saved and one refused: IT02 names extension model EXT9, which the model
        // lacks. The message counts one success and one failure.
        assertTrue(out.endsWith("pageCache.put: file_type = json\nshowMessage: 部分模板导入成功。 | 成功个数：1 失败个数：1\r\n\r\n导入失败的原因如下：\r\nIT02-V1：当前体系没有找到编码为[EXT9]的拓展维模型。\r\n\n"), out);
        JSONArray templates = J26Data.read(data).getJSONArray("bcm_papertemplate");
        assertEquals(1, templates.size(), out);
        assertEquals("IT01", templates.getJSONObject(0).getString("number"));
    }

    @Test
    void anotherFileTypeOrARemovedUploadFailsAndACatalogOfNoTemplateTypeIsTipped() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // A txt upload records file_type txt, and the confirm then fails.
        String txt = run(data, "37", "upload:attachmentpanelap=src/test/resources/j26/notjson.txt", "click:btnok");
        assertTrue(txt.endsWith("pageCache.put: file_type = txt\nexception: kd.bos.exception.KDBizException: 导入失败。\n"), txt);
        // Removing the upload clears file_url and file_type from the cache, so the confirm fails
        // again.
        String removed = run(data, "37", FILE, "remove:attachmentpanelap={\"url\":\"x\"}", "click:btnok");
        assertTrue(removed.endsWith("pageCache.remove: file_url\npageCache.remove: file_type\nexception: kd.bos.exception.KDBizException: 导入失败。\n"), removed);
        // catalog 5 is not stored: no template type
        assertTrue(run(data, "5", FILE, "click:btnok").endsWith("showErrorNotification: 请选择具体的模板分类。\n"));
        // None of the three runs stored a template.
        assertEquals(null, J26Data.read(data).get("bcm_papertemplate"));
    }
}

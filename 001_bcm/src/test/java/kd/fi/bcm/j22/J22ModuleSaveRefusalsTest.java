/*
 * Opens the save-to-library dialog with a component passed as JSON, sets fields, clicks OK and
 * keeps the last output line. Each case leaves out or breaks one requirement, and afterwards the
 * store must hold no library record.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22: a component saved to the library (far_module_reportity_bak, btnok) is refused without what it needs; nothing is stored. */
class J22ModuleSaveRefusalsTest {

    private static String last(Path data, String dataset, String... steps) throws Exception {
        // The dataset fragment is spliced inside the item object, so it must be empty or start
        // with a comma. toJSONString turns the whole item into a string literal for the parameter.
        String item = JSON.toJSONString("{\"item\":{\"name\":\"Profit bar\",\"type\":\"bar\",\"id\":\"i1\"" + dataset + "}}");
        String[] form = {"form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:itemJsonData=" + item, "field:catalog=fidm_modulecatalog", "field:number=text"};
        // The array is one slot longer than form plus steps, so that click:btnok always runs last,
        // after every field is set.
        String[] run = new String[form.length + steps.length + 1];
        System.arraycopy(form, 0, run, 0, form.length);
        System.arraycopy(steps, 0, run, form.length, steps.length);
        run[run.length - 1] = "click:btnok";
        String[] lines = Launcher.run(run).trim().split("\n");
        return lines[lines.length - 1];
    }

    /** A component of a global data set (DS1, 501) wants a number; a name over 50 characters and a missing catalog are refused. */
    @Test
    void numberNameAndCatalogAreChecked() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_calc.json");
        // The number check applies here because the item has data set 501, and it fires even with
        // a catalog set.
        assertEquals("showErrorNotification: 编码不能为空。", last(data, ",\"dataset\":{\"id\":501}", "set:catalog=910"));
        // With catalog and number set, a 51-character name is refused against the limit of 50.
        assertEquals("showErrorNotification: 名称长度不能超过50", last(data, "", "set:catalog=910", "set:number=MOD1", "set:name=" + "N".repeat(51)));
        // Without a catalog the dialog refuses even though a number is given.
        assertEquals("showErrorNotification: 组件库分类不能为空。", last(data, "", "set:number=MOD1"));
        // The library table key must be absent altogether, not merely empty.
        assertNull(J08Data.read(data).get("fidm_modulerepository"));
    }
}

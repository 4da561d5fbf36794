/*
 * Drives the inner-trade template form through the launcher on a copy of the model data, pressing
 * the dimension-scope, base-info and save items in turn, then checks the captured client output.
 * The whole run's log is one string, so each assertion looks for a fixed fragment, and the save
 * check needs the save call to be the last thing written.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J11: the inner-trade template designer on a new template of an inner-trade catalog. */
class J11InnerTradeTemplateTest {

    @Test
    void newTemplateShowsItsBaseInfoAndAsksTheSheetOnSave() throws Exception {
        Path data = Paths.get("target", "j08", "intrmodel.json");
        Files.createDirectories(data.getParent());
        // The fixture is copied over any earlier copy on every run, so the form always starts from
        // the same data whatever a previous run left in the file.
        Files.copy(Paths.get("src/test/resources/j08/intrmodel.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // Items are pressed in the order listed; save has to stay last because the final assertion
        // checks that the output ends with the sheet request it makes.
        String out = Launcher.run("form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:templatecatalog=51", "param:number=\"IT01\"", "param:mutiname=\"Sales\"", "param:usage=\"0\"",
                "item:btn_dim_scope", "item:btn_baseinfo", "item:btn_save");
        // Opening the form registers a custom formula on the spread control; only the start of the
        // call, up to the formula name NEWRPTINFO, is matched, so later arguments may vary.
        assertTrue(out.contains("client.invokeControlMethod: internal_trans_spread.registerCustomFormula[[{formulaName=NEWRPTINFO"), out);
        // the dimension scope needs the extended data area first
        assertTrue(out.contains("showTipNotification: 请先设置“拓展数据区域”。\n"), out);
        // base info dialog gets the template's number, name, usage, catalog and model
        String baseInfo = out.substring(out.indexOf("showForm: bcm_papertemplate {"));
        // baseInfo begins at the first showForm of bcm_papertemplate; if none is written, indexOf
        // returns -1 and substring throws, so the test fails before these checks run. The
        // exist=true flag is asserted along with the five values.
        assertTrue(baseInfo.contains("number=IT01") && baseInfo.contains("name=Sales") && baseInfo.contains("usage=0")
                && baseInfo.contains("templatecatalog=51") && baseInfo.contains("KEY_MODEL_ID=1") && baseInfo.contains("exist=true"), baseInfo);
        // save first asks the client for the sheet, which comes back to actionSave
        assertTrue(out.endsWith("client.invokeControlMethod: internal_trans_spread.getSpreadJson[{callback=invokeAction, invokemethod=actionSave}]\n"), out);
    }
}

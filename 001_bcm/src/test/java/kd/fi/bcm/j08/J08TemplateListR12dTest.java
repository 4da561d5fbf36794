package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;

/** J8: the report template list's formula sync run on the pool, waited for between two clicks (round 12, fourth wave). */
class J08TemplateListR12dTest {

    /**
     * btn_sync_formulas puts T01's client formula (B4 = B3*2, j08/syncformula.json) into its stored sheets on the pool; once that has
     * ended (wait:pool) its report row is done, so a second click syncs T01 again, finds the formulas agreeing and reports so.
     */
    @Test
    void aSecondSyncAfterTheFirstEndedFindsTheFormulasAgreeing() throws Exception {
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "syncformula.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "item:btn_sync_formulas", "wait:pool", "item:btn_sync_formulas");
        String done = "showSuccessNotification: 模板公式批量同步修复中，请稍后查看结果。\n";
        assertTrue(out.endsWith(done) && out.indexOf(done) < out.lastIndexOf(done), out);
        assertEquals("[80/3/前后端公式一致，不需要同步。]", QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null).stream()
                .map(r -> r.getString("template") + "/" + r.getString("status") + "/" + r.getString("reportdetails")).collect(Collectors.toList()).toString());
    }
}

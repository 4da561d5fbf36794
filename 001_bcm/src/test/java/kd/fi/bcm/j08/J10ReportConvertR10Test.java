package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.convertscheme.ReportConvertPlugin;

/** J10: the report conversion dialog of C01 (January FY2026, Actual) (round 10). */
class J10ReportConvertR10Test {

    /** With C01's USD flow submitted in the smart consolidation (j08/pcflow.json), converting into USD is refused and nothing is handed back. */
    @Test
    void conversionIntoACurrencyWhoseFlowIsSubmittedIsRefused() throws Exception {
        String out = Launcher.run("form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + J08Data.model("pcflow.json"),
                "field:sourcecurrency=bcm_currencymembertree", "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text", "param:KEY_MODEL_ID=1",
                "param:bcm_entitymembertree=102", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231", "param:bcm_periodmembertree=241", "click:btn_ok");
        assertTrue(out.contains("setValue: targetcurrency = 264\n") && out.endsWith("showTipNotification: 当前折算币在智能合并的折算币流程状态为已提交，不允许折算。\n"), out);
    }
}

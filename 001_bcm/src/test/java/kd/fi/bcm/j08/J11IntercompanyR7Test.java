package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J11: inner-trade template design (round 7). */
class J11IntercompanyR7Test {

    /**
     * The check function set in its dialog (bcm_mffunctionset's answer) is kept by the template: a merge template with it must hold the
     * difference field INTR_000 (Org) and is refused without it; with it the template is saved with the function (j08/mfformula.json
     * declares the template's field for it, as the host's metadata does).
     */
    @Test
    void checkFunctionWantsTheDifferenceFieldAndIsSavedWithTheTemplate() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "mfformula.json");
        String function = "closed:bcm_mffunctionset={\"formula\":\"CHK1\"}";
        assertTrue(Launcher.run(J11IntercompanyTest.design(data, function, "BizType"))
                .endsWith("exception: kd.bos.exception.KDBizException: “对账设置”已设置，模板字段必须包含“INTR_000 交易差额项”成员。\n"));
        String out = Launcher.run(J11IntercompanyTest.design(data, function, "Org", "BizType"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("CHK1", J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getString("mfformula"));
    }
}

package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;


/** J22 rules: the checks before a template's base info is saved. */
class J22AnalysisRulesTest {

    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    void baseInfoIsNotSavedOnADuplicateOrMalformedNumberOrAnEmptyField() throws Exception {
        Path data = J22AnalysisTemplateInfoTest.data("rules");
        assertEquals("showTipNotification: 编码重复。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:number=T02", "click:btnok")));
        assertEquals("showTipNotification: 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                lastLine(J22AnalysisTemplateInfoTest.open(data, "set:number=T..3", "click:btnok")));
        assertEquals("showTipNotification: 名称不能为空。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:name=", "click:btnok")));
        assertEquals("showTipNotification: 存在必填项未填。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:catalog=", "click:btnok")));
        String after = new String(Files.readAllBytes(data), "UTF-8");
        assertTrue(after.contains("\"number\":\"T01\"") && !after.contains("T..3"), after);
    }
}

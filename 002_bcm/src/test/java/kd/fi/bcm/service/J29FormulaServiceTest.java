package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J29: formula definitions and formula calculation served by name. */
class J29FormulaServiceTest {

    @Test
    void calculateFormulasRunsEachExpressionThroughTheFormulaEngine() {
        JSONObject out = JSON.parseObject(Launcher.run("service", "CalculateMsService", "calculateFormulas",
                "{\"a\":\"1+2*3\",\"b\":\"ROUND(2.345,2)\",\"c\":\"NOSUCH(1)\"}", "{}"));
        assertEquals(7, out.getJSONObject("a").getIntValue("v"));
        assertEquals("2.35", out.getJSONObject("b").getBigDecimal("v").toPlainString());
        // a formula nobody registered fails on its own, the others still answer
        assertTrue(out.getJSONObject("c").getBooleanValue("failed"));
        assertTrue(out.getJSONObject("c").getString("v").contains("NOSUCH 公式不存在"));
    }

    @Test
    void getFormulaDefAnswersTheExcelFormulaListAndItsCatalogs() {
        JSONObject out = JSON.parseObject(Launcher.run("service", "AcctService", "getFormulaDef"));
        assertTrue(JSON.parseArray(out.getString("formula_catalog_list")).size() > 0);
        assertTrue(out.getString("formula_def_list").contains("\"number\": \"V\""));
    }
}

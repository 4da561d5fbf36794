/*
 * Hands all three tips, with a check list for each, to ModelOlapClearCheckInfoPlugin and reads the
 * text that show prints for largetextfield. The sections must come numbered 1 to 3 with each row
 * spelled out by dimension, and a malformed row must leave no trace.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapClearCheckInfoPlugin;

/** J1: a clear refused for closed periods, submitted flows and audited entries lists three numbered sections. */
class J01OlapClearInfoTest {
    @Test
    void allThreeReasonsAreNumberedInTurn() {
        Map<String, List<String>> checks = new HashMap<>();
        checks.put("noOpen", Arrays.asList("E1;MRpt;FY2026;M_M03"));
        checks.put("merged", Arrays.asList("E2;MRpt;FY2026;M_M01"));
        // The second adjust row has only two parts, too few for an adjustment entry.
        checks.put("adjust", Arrays.asList("E3;MRpt;FY2026;M_M02;IRpt;ADJ-001", "bad;row"));
        String out = Launcher.run("form", "bcm_olapclear_check", ModelOlapClearCheckInfoPlugin.class.getName(),
                "param:tips=[\"1\",\"2\",\"3\"]", "param:checkInfos=\"" + SerializationUtils.serializeToBase64(checks) + "\"",
                "param:msg=\"无法执行数据清除操作\"", "show:largetextfield");
        // lastIndexOf takes the field's last print, the text as it stands after the page is set
        // up.
        String text = out.substring(out.lastIndexOf("show: largetextfield = "));
        assertTrue(text.contains("1.需要开启无法删维度组织对应的期间"), text);
        // A noOpen row becomes org, scenario, fiscal year and period labels, in the row's order.
        assertTrue(text.contains("组织：E1,情景：MRpt,财年：FY2026,期间：M_M03"), text);
        assertTrue(text.contains("2.需要打回无法删除维度组织对应期间的流程"), text);
        assertTrue(text.contains("3.需要对无法删除的维度组合的分录进行反审核"), text);
        // An adjust row adds the process and the adjustment entry number after the period.
        assertTrue(text.contains("期间：M_M02,过程：IRpt,调整抵销分录编码：ADJ-001"), text);
        // The two-part row is dropped rather than printed partly.
        assertTrue(!text.contains("bad"), text);
    }
}

/*
 * Opens ModelOlapClearCheckInfoPlugin directly, handing it tips 2 and 3, a map of check lists
 * serialized to Base64, and a message, then checks which numbered sections the log holds.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapClearCheckInfoPlugin;

/** J1: why a data clear was refused, as ModelOlapOperationPlugin hands it (tip codes and the check lists, serialized). */
class J01OlapClearCheckInfoTest {
    @Test
    void listsOnlyTheSectionsNamedByTheTips() {
        Map<String, List<String>> checks = new HashMap<>();
        // Each row is member numbers joined with ';': four in the merged row, six in the adjust
        // row.
        checks.put("merged", Arrays.asList("E1;MRpt;FY2026;M_M01"));
        checks.put("adjust", Arrays.asList("E2;MRpt;FY2026;M_M02;IRpt;ADJ-001"));
        String out = Launcher.run("form", "bcm_olapclear_check", ModelOlapClearCheckInfoPlugin.class.getName(),
                "param:tips=[\"2\",\"3\"]", "param:checkInfos=\"" + SerializationUtils.serializeToBase64(checks) + "\"",
                "param:msg=\"无法执行数据清除操作\"");
        // The section for tip 2 is numbered 1, since it is the first tip passed.
        assertTrue(out.contains("1.需要打回无法删除维度组织对应期间的流程"), out);
        assertTrue(out.contains("2.需要对无法删除的维度组合的分录进行反审核"), out);
        assertTrue(out.contains("组织：E1"), out);
        // The closed-period section stays out because tip 1 was not passed, even though the check
        // map is read.
        assertFalse(out.contains("需要开启无法删维度组织对应的期间"), out);
    }
}

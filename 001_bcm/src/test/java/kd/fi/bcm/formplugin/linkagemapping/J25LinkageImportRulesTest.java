/*
 * Imports linkage_import_refused.json into a copy of linkage_store.json with LinkageMappingImport
 * and expects each of its seven rows to be skipped with its own message, in row order.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.launcher.Launcher;

/** J25 rules: the rows a linkage mapping import refuses before anything is saved, one message each. */
class J25LinkageImportRulesTest {

    @Test
    void eachRowOfWrongFormIsSkippedWithItsReason() throws Exception {
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_refused.json").toString(), "data:" + J22Files.copy("linkage_store.json"));
        // The output is trimmed and compared whole, so every line, message and row order must
        // match exactly.
        assertEquals(String.join("\n",
                "row 0: skipped [模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。]",
                "row 1: skipped [名称或编码不能为空]",
                "row 2: skipped [系统中不存在导入的体系编码]",
                "row 3: skipped [至少需要两组数据]",
                "row 4: skipped [组1目标权重和不等于100]",
                "row 5: skipped [联动类型为“目标”,影响不能为空]",
                "row 6: skipped [科目成员在系统中不存在]"), out.trim());
    }
}

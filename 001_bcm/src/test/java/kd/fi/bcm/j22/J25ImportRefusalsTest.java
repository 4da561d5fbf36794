/*
 * Runs LinkageMappingImport in "new" mode on a file of ten rows that are each wrong in one field.
 * It checks that every row is skipped with its own reason and that the store gains no mapping. The
 * launcher writes one line per row, and the test compares the whole trimmed transcript.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport;
import kd.fi.bcm.j08.J08Data;

/** J25: the import's refusals beside those of J25LinkageImportRulesTest, one row each (j22/linkage_import_refused_one_field.json); nothing is stored. */
class J25ImportRefusalsTest {

    @Test
    void eachRowIsSkippedWithItsReason() throws Exception {
        // The stored mappings and the effective years are joined into one data store; the import
        // file itself is copied on its own and passed by path.
        Path data = J08Data.join("../j22/linkage_store_mappings.json", "../j22/linkage_effective.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_refused_one_field.json").toString(), "data:" + data, "importtype=new");
        // The rows are reported in file order, each with exactly one reason. The trim drops the
        // trailing newline, so the joined lines must match the whole output.
        assertEquals(String.join("\n",
                "row 0: skipped [名称或编码不能超过50个字符]",
                "row 1: skipped [体系不能为空！]",
                "row 2: skipped [组名应在1-10个字符以内]",
                "row 3: skipped [往来组织成员在系统中不存在]",
                "row 4: skipped [分组编码不正确，编码只能是1-10的数字。]",
                "row 5: skipped [联动类型为“目标”,权重需要填写数值1-100]",
                "row 6: skipped [系统中不存在导入的情景编码]",
                "row 7: skipped [分组名称，财年范围不能为空]",
                "row 8: skipped [期间编码不存在]",
                "row 9: skipped [财年期间不能都为空]"), out.trim());
        // Two mappings were stored before the import, and two remain, so no row got through.
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_linkagemapping").size());
    }
}

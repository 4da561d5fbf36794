/*
 * Runs the member sync for Custom1 of model J32U with a middle-table row that names the
 * dimension's root. It checks both the refusal text and that the stored member tree still holds
 * only the root and P0 with their names.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J32: DimenMemberSyncMsService.syncDimensionMembers on J32MemberSyncRulesTest's legal model J32U (Custom1 > P0, j29/J32_custom.json). */
class J32MemberSyncRootRowTest {

    @Test
    void aMiddleRowNamingTheDimensionsRootIsRefusedAsAMemberWithoutParent() throws Exception {
        // j29/J32_rootrow: the middle table's only row is Custom1 itself, under "root"
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32U\",\"dimension\":\"Custom1\"}",
                J29SectionStore.data("/j29/J32_custom.json", "J32_rootrow"));
        // The refusal comes back as the service's output text; trim drops the whitespace around it
        // before the exact compare.
        assertEquals("Custom1的父节点不存在，不可更新；", out.trim());
        // the root keeps its name
        assertEquals("[Custom1 Product, Custom1!P0 Old product]", QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber,name", null).stream()
                .map(d -> d.getString("longnumber") + " " + d.getString("name")).sorted().collect(Collectors.toList()).toString());
    }
}

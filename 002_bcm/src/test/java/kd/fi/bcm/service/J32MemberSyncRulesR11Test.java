package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J32: the rows of the middle table a legal model's member sync refuses, each named in its answer. */
class J32MemberSyncRulesR11Test {

    @Test
    void aLegalModelsSyncRefusesAMissingParentASharedCopyOfNoMemberAndAMoveUnderNoMemberAndNamesEach() {
        // J32MemberSyncRulesR10Test's Custom1 (> P0) with the middle rows of j29/J32_badrows: P5 without a name, P7 under PX (no
        // such member), P0 under PY (no such member), P8 shared (noshare N) without a non-shared P8. A row missing a field (P5) is
        // skipped unnamed; each other row is named by the create step, then by the update step
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32U\",\"dimension\":\"Custom1\"}",
                J31ServiceRulesR10Test.dataWith("j29", "J32_custom", "j29/J32_badrows"));
        assertEquals("未找到p7的父级成员，无法新增；不存在编码为P8的非共享成员，无法新增共享成员；P7不存在非共享成员，不可更新；"
                + "不存在编码为PY的非共享成员，无法在此成员下更新P0；P8不存在非共享成员，不可更新；", out.trim());
        assertEquals("[Custom1, Custom1!P0]", QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber", null).stream()
                .map(d -> d.getString("longnumber")).sorted().collect(Collectors.toList()).toString());
    }
}

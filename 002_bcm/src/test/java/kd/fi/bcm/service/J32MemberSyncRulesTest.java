/*
 * Drives DimenMemberSyncMsService through Launcher with JSON naming a model and a dimension, then
 * reads the member tree tables back. Each test loads its own data set. The service's string answer
 * holds one message per row it adjusted or refused. The stored long numbers show the resulting
 * tree, and they are sorted so the comparison does not depend on query order.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J32: DimenMemberSyncMsService.createAndUpdate, as the dimension page calls it, and its refusals.
 * <p>
 * J32: the rows of the middle table a legal model's member sync refuses, each named in its answer.
 */
class J32MemberSyncRulesTest {

    @Test
    void customSyncOfALegalModelCleansNumbersRenamesInPlaceAndSharesAMemberUnderANewParent() {
        // Custom1 > P0 "Old product"; middle rows: P1 under root, P#2 under P1, P0 renamed under root, P0 again under P1
        String out = Launcher.run("service", "DimenMemberSyncMsService", "createAndUpdate", "{\"model\":\"J32U\",\"dimension\":\"Custom1\"}",
                J29Store.data("j29", "J32_custom"));
        // The cleanup message is expected twice, back to back with no separator, so an answer that
        // reports P#2 only once fails here.
        assertEquals("编码P#2不符合规范，改为P2编码P#2不符合规范，改为P2", out.trim());
        // Each entry is long number, name and storage type. P0 is renamed in place under the root
        // and keeps type 2, the second P0 row under P1 becomes a copy with type 3, and P#2 is
        // stored as P2.
        assertEquals("[Custom1 Product 2, Custom1!P0 Old product renamed 2, Custom1!P1 Product one 2, Custom1!P1!P0 Old product renamed 3, Custom1!P1!P2 Product two 2]",
                QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber,name,storagetype", null).stream()
                        .map(d -> d.getString("longnumber") + " " + d.getString("name") + " " + d.getString("storagetype")).sorted()
                        .collect(Collectors.toList()).toString());
    }

    @Test
    void aFinancialModelRefusesTheTreeSyncOfItsAccountsAndTheSyncOfItsCustomDimension() {
        // J32F: a FIN model (bcm_hwparam); the dimension page's create-and-update is for legal models' trees only
        assertEquals("exception: kd.bos.exception.KDBizException: 当前维度不支持该操作", Launcher.run("service", "DimenMemberSyncMsService", "createAndUpdate",
                "{\"model\":\"J32F\",\"dimension\":\"Account\"}", J29Store.data("j29", "J32_acctfin")).trim());
        // This call passes no data argument, so it runs against the store loaded by the call
        // above.
        assertEquals("exception: kd.bos.exception.KDBizException: 维度编码Custom1不支持同步成员操作", Launcher.run("service", "DimenMemberSyncMsService",
                "syncDimensionMembers", "{\"model\":\"J32F\",\"dimension\":\"Custom1\"}").trim());
        // The account count for model 3240000000001 stays at three, which shows that neither
        // refused call wrote a member.
        assertEquals(3, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", 3240000000001L).toArray()).size());
    }

    @Test
    void theCurrencySyncAlsoAddsEachNewCurrencyPrefixedInTheParametersCustomDimension() {
        // J32DimensionSyncTest's currency model and middle table (USD, cny, ALL); its parameters name Custom1 and the prefix C
        Launcher.run("service", "DimenMemberSyncMsService", "addCurrencyMember", "{\"model\":\"J32C\",\"dimension\":\"Currency\"}",
                J31ServiceRulesTest.dataWith("j29", "J32_currsync", "j29/J32_currcustom"));
        // Only USD and cny get C_ members, and ALL gets none. The prefixed member keeps the middle
        // row's case (C_cny), while the currency tree below stores CNY.
        assertEquals("[Custom1, Custom1!C_USD, Custom1!C_cny]", QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber", null)
                .stream().map(d -> d.getString("longnumber")).sorted().collect(Collectors.toList()).toString());
        assertEquals("[Currency, Currency!CNY, Currency!USD]", QueryServiceHelper.query("bcm_currencymembertree", "longnumber", null).stream()
                .map(d -> d.getString("longnumber")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void aLegalModelsSyncRefusesAMissingParentASharedCopyOfNoMemberAndAMoveUnderNoMemberAndNamesEach() {
        // The legal model's Custom1 (> P0, j29/J32_custom) with the middle rows of j29/J32_badrows: P5 without a name, P7 under PX (no
        // such member), P0 under PY (no such member), P8 shared (noshare N) without a non-shared P8. A row missing a field (P5) is
        // skipped unnamed; each other row is named by the create step, then by the update step
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32U\",\"dimension\":\"Custom1\"}",
                J31ServiceRulesTest.dataWith("j29", "J32_custom", "j29/J32_badrows"));
        // Each message ends with a full-width semicolon. P7 and P8 are named twice, once by the
        // create step and once by the update step, and P5 is not named at all.
        assertEquals("未找到p7的父级成员，无法新增；不存在编码为P8的非共享成员，无法新增共享成员；P7不存在非共享成员，不可更新；"
                + "不存在编码为PY的非共享成员，无法在此成员下更新P0；P8不存在非共享成员，不可更新；", out.trim());
        // Only the root and the original P0 remain, so no bad row left a partial write.
        assertEquals("[Custom1, Custom1!P0]", QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber", null).stream()
                .map(d -> d.getString("longnumber")).sorted().collect(Collectors.toList()).toString());
    }
}

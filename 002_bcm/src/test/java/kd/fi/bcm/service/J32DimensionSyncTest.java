/*
 * Runs DimenMemberSyncMsService.syncDimensionMembers for one model and dimension against a seeded
 * store, then reads the member trees back. longNumbers gives a sorted view of a tree's long
 * numbers, so the results do not depend on storage order; the "!" separator shows each member's
 * path from the root. The service returns the text null when every row is applied; otherwise it
 * returns the messages for the rows it could not apply.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J32: DimenMemberSyncMsService.syncDimensionMembers, members synchronised from the middle tables. */
class J32DimensionSyncTest {

    private static String longNumbers(String entity) {
        // A null filter reads every row of the entity, and sorting makes the comparison
        // independent of storage order.
        return QueryServiceHelper.query(entity, "longnumber", null).stream().map(d -> d.getString("longnumber")).sorted()
                .collect(Collectors.toList()).toString();
    }

    @Test
    void currencySyncAddsEachNewCurrencyAsCurrencyAndTranslationProcessMemberAndCommonCurrency() {
        // middle table USD, cny (CNY is there, case aside), ALL (skipped)
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32C\",\"dimension\":\"Currency\"}",
                J29Store.data("j29", "J32_currsync"));
        // The text null means every row was applied.
        assertEquals("null", out.trim());
        assertEquals("[Currency, Currency!CNY, Currency!USD]", longNumbers("bcm_currencymembertree"));
        // Each currency is also placed under TCF in the Process tree.
        assertEquals("[Process, Process!TCF, Process!TCF!CNY, Process!TCF!USD]", longNumbers("bcm_processmembertree"));
        // bd_currency holds exactly CNY and USD, so ALL added no currency.
        assertEquals(2, QueryServiceHelper.query("bd_currency", "id", null).size());
        assertEquals("C", QueryServiceHelper.queryOne("bd_currency", "status", new QFilter("number", "=", "USD").toArray()).getString("status"));
    }

    @Test
    void accountSyncOfAFinancialModelAddsTheNewNamedAccountsUnderTheParameterisedParentAccount() {
        // parameter (bcm_hwparam, type FIN) names the parent BS; middle table 1001 (there), 1002, 1003 without a name, ALL
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32F\",\"dimension\":\"Account\"}",
                J29Store.data("j29", "J32_acctfin"));
        assertEquals("null", out.trim());
        assertEquals("[Account, Account!BS, Account!BS!1001, Account!BS!1002]", longNumbers("bcm_accountmembertree"));
        // 1002 gets dseq 2, after 1001 under BS.
        assertEquals(2, QueryServiceHelper.queryOne("bcm_accountmembertree", "dseq", new QFilter("number", "=", "1002").toArray()).getInt("dseq"));
        // 1002 has exactly one bcm_accountmember record.
        assertEquals(1, QueryServiceHelper.query("bcm_accountmember", "id", new QFilter("number", "=", "1002").toArray()).size());
    }

    @Test
    void accountSyncOfALegalModelCreatesTheNewTreeFromTheMiddleTableAndRenamesWhatIsThere() {
        // LG model (bcm_hwparam type LG): Account > A1 "Cash"; middle table bcm_dsmaindata (read by SQL, joined with its _l table):
        // A1 "Cash at bank", A21 under A2, A2 under Account, A9 under an unknown A8
        String out = Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", "{\"model\":\"J32L\",\"dimension\":\"Account\"}",
                J29Store.data("j29", "J32_acctsync"));
        // A9 produces two messages, each ended by a semicolon: its parent A8 is unknown, and it
        // has no unshared member to update.
        assertEquals("未找到a9的父级成员，无法新增；A9不存在非共享成员，不可更新；", out.trim());
        assertEquals("[Account, Account!A1, Account!A2, Account!A2!A21]", longNumbers("bcm_accountmembertree"));
        assertEquals("Cash at bank", QueryServiceHelper.queryOne("bcm_accountmembertree", "name", new QFilter("number", "=", "A1").toArray()).getString("name"));
        // A2 gained the child A21, so it is no longer a leaf.
        assertEquals(false, QueryServiceHelper.queryOne("bcm_accountmembertree", "isleaf", new QFilter("number", "=", "A2").toArray()).getBoolean("isleaf"));
    }
}

/*
 * Checks the dimension-member-mapping import into scheme S1's Account-GLA mapping of model J31D.
 * Every row that rows builds maps one source account to target A1, with weight 1. Only the first
 * Launcher call in each test carries the data argument; later calls carry none. The errors and
 * bcm_isgroupmap row counts expected later therefore depend on the rows that earlier calls stored,
 * so the call order inside each test matters.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J31: DIMembMapImportMsService.importData into S1's simple mapping Account-GLA of model J31D (j29/J31_membmap), as J31ReportToVoucherTest. */
class J31MembMapImportTest {

    /** The import of rows mapping each source ledger account to A1, priority 1, each with its execution order (source, order, ...). */
    private static String rows(Object... sourceAndOrder) {
        // Arguments come in (source, order) pairs and are read two at a time, so the count must be
        // even.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < sourceAndOrder.length; i += 2) {
            // The order is formatted with %d and must be an Integer; rows("1001", 1, "1002", 1)
            // yields two row objects joined by one comma, both with order 1.
            all.append(i == 0 ? "" : ",").append(String.format("{\"order\":%d,\"weight\":1,\"calculate\":1,\"targetValue\":[{\"number\":\"A1\",\"name\":\"t\"}],"
                    + "\"sourceValue\":[{\"number\":\"%s\",\"name\":\"s\"}]}", sourceAndOrder[i + 1], sourceAndOrder[i]));
        }
        return "{\"model\":\"J31D\",\"scheme\":\"S1\",\"data\":{\"Account-GLA\":[" + all + "]}}";
    }

    @Test
    void aRowTakingAnotherRowsPriorityAndOrderInTheImportOrInTheStoreIsRefusedAndAnEnabledSchemeTakesNoImport() {
        // Two rows in one import share a priority and an order. Row 1 is saved and counted, and
        // row 2 is named by its position.
        assertEquals("{\"successCount\":1,\"errors\":[\"维度映射[Account-GLA]第[2]行: 与第[1]行优先级相同且执行顺序重复\\n\"]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows("1001", 1, "1002", 1), J29Store.data("j29", "J31_membmap")).trim());
        // 1002 at order 2 meets nothing stored at priority 1 and order 2, so it is saved.
        assertEquals("{\"successCount\":1,\"errors\":[]}", Launcher.run("service", "DIMembMapImportMsService", "importData", rows("1002", 2)).trim());
        // 1002 again, with 1001's stored priority and order: refused, and not counted
        assertEquals("{\"successCount\":0,\"errors\":[\"维度映射[Account-GLA]第[1]行: 相同优先级已有相同执行顺序在数据库存在\\n\"]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows("1002", 1)).trim());
        // Two rows stay stored, 1001 at order 1 and 1002 at order 2, because the refused import
        // added none.
        assertEquals(2, QueryServiceHelper.query("bcm_isgroupmap", "id", null).size());

        // j29/J31_schemeon: S1 enabled
        assertEquals("{\"successCount\":0,\"errors\":[\"方案状态为启用，不允许导入。\"]}", Launcher.run("service", "DIMembMapImportMsService", "importData",
                rows("1003", 3), J31ServiceRulesTest.dataWith("j29", "J31_membmap", "j29/J31_schemeon")).trim());
        // No rows are left after this call: the store named by the new data argument holds none of
        // the earlier imports.
        assertEquals(0, QueryServiceHelper.query("bcm_isgroupmap", "id", null).size());
    }

    @Test
    void aNewRowTakingAStoredRowsPriorityAndOrderIsRefused() {
        assertEquals("{\"successCount\":1,\"errors\":[]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows("1001", 1), J29Store.data("j29", "J31_membmap")).trim());
        // 1003 is not stored yet, but 1001 holds priority 1 and order 1
        assertEquals("{\"successCount\":0,\"errors\":[\"维度映射[Account-GLA]第[1]行: 相同优先级已有相同执行顺序在数据库存在\\n\"]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows("1003", 1)).trim());
        // Only the first import's row is stored.
        assertEquals(1, QueryServiceHelper.query("bcm_isgroupmap", "id", null).size());
    }
}

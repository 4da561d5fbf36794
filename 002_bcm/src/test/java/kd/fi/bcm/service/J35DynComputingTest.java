/*
 * Starts DynComputingUpgradeService after its SQL file by name through the launcher. It then
 * queries the J35D cube through SQLBuilder and OlapServiceHelper to check that the dynamic account
 * A now reads as the signed sum of its children.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/** J35: DynComputingUpgradeService, run by name as the host runs its upgrade services (data j29/J35_dyn). */
class J35DynComputingTest {

    @Test
    void theUpgradeMakesADynamicAccountReadAsItsChildrenCombinedByTheirSigns() {
        // J35D (dynamic computing on, CM006): Account > A (storage 5, dynamic) > A1 (+) 100, A2 (-) 30 in the cube
        String out = Launcher.run("service", "DynComputingUpgradeService", "afterExecuteSqlWithResult", "1.0", "1", "bcm", "bcm_upgrade.sql",
                J29Store.data("j29", "J35_dyn"));
        // The launcher output is passed as the assertion message, so a failed upgrade shows its
        // own text.
        assertTrue(out.contains("\"success\":true"), out);
        SQLBuilder sql = new SQLBuilder("J35D");
        sql.addSelectField("Entity", "Account");
        sql.addFilter("Account", "A");
        sql.addMeasures("FMONEY");
        // One row is expected, selected by the Account filter A and reading the FMONEY measure per
        // entity.
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        assertTrue(rs.next());
        // A1 adds 100 and A2 subtracts 30, so A reads 100 - 30 = 70 for entity O1.
        assertEquals("O1 A 70", rs.getString("Entity") + " " + rs.getString("Account") + " " + rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString());
    }
}

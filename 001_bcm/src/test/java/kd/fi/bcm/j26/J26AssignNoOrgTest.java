/*
 * Checks that distributing scheme 7, picked in the catalogue tree with no organisation chosen,
 * ends in a tip asking for an organisation.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;

/** J26: a report scheme assigned without a company picked (page and data as J26EntryPointsTest's assignment, j26/assign.json: scheme S01 7). */
class J26AssignNoOrgTest {

    @Test
    void assigningASchemeWithoutACompanyIsRefused() throws Exception {
        String data = J26Data.copy("j26/assign.json");
        // Only the tree node is focused before the distribute item, and no company step is given,
        // so the refusal tip must be the last output line.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"", "focus:temcatalogtree=7", "item:btn_distribute");
        assertTrue(out.endsWith("showTipNotification: 请选择要分配的组织。\n"), out);
    }
}

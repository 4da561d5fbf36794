/*
 * Saves a new integration scheme with one required value missing at a time and checks that each
 * save is cancelled with a tip naming it: the target, the cloud scheme, then the effective date.
 * The helper binds the form's fields, runs the test's steps and always ends with the save
 * operation.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;

/** J26: a new integration scheme refused on save for its target, its cloud scheme, its effective date (j26/j26-isscheme.json: NGACC 71, CM 72,
 *  NG 74). */
class J26SchemeSaveChecksTest {

    private static String save(String data, String... steps) {
        String[] open = {"app:bcm", "param:KEY_MODEL_ID=1", "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct",
            "field:issrc=bcm_isproduct", "field:isscheme=bcm_isscheme", "set:number=X02"};
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length + 1);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        all[all.length - 1] = "op:save";
        return J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, data, all);
    }

    @Test
    void aSchemeNeedsATargetACloudSchemeUnlessFromTheLedgerAndAnEffectiveDate() throws Exception {
        String data = J26Data.copy("j26/j26-isscheme.json");
        String cancelled = "\noperation: save cancelled\n";
        String noTarget = save(data, "set:issrc=74");
        assertTrue(noTarget.endsWith("showTipNotification: 目标或源不能为空。" + cancelled), noTarget);
        // Source 74 with target 72 still needs a cloud scheme, while source 71 with the same
        // target passes that check and stops only at the emptied effective date.
        String noCloudScheme = save(data, "set:issrc=74", "set:istarg=72");
        assertTrue(noCloudScheme.endsWith("showTipNotification: 请填写“集成云方案”。" + cancelled), noCloudScheme);
        String noDate = save(data, "set:issrc=71", "set:istarg=72", "set:effectivedate=");
        assertTrue(noDate.endsWith("showTipNotification: 请填写“生效日期”。" + cancelled), noDate);
        // No save went through, so the store holds a single scheme.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isscheme").size());
    }
}

/*
 * Feeds the from_account picker of ModelOlapOperationPlugin twice, first with R1003 and R1038,
 * then with R1003 alone, and checks the setValue and setEnable lines the page logs for both
 * account fields.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1: a copy's source range of several accounts is shown as the target's too; one account picked after it empties the target and frees both sides. */
class J01OlapCopyAccountRangeTest {
    @Test
    void aRangeOfAccountsIsTakenForBothSides() throws Exception {
        // Two account entries in one coll: list; the ids are filled in, the numbers are fixed.
        String two = "coll:[{\"mid1\":%d,\"mnum1\":\"R1003\",\"filltypevalue1\":10},{\"mid1\":%d,\"mnum1\":\"R1038\",\"filltypevalue1\":10}]";
        String one = "coll:[{\"mid1\":%d,\"mnum1\":\"R1003\",\"filltypevalue1\":10}]";
        long r1003 = J01Data.id("bcm_accountmembertree", "R1003");
        long r1038 = J01Data.id("bcm_accountmembertree", "R1038");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101", "closed:from_account=" + String.format(two, r1003, r1038),
                "closed:from_account=" + String.format(one, r1003));
        // Several accounts: each account name is followed by ';', and the same text is put into
        // to_account.
        assertTrue(out.contains("setValue: from_account = 资产总计;负债和所有者权益总计;\nsetValue: to_account = 资产总计;负债和所有者权益总计;\n"), out);
        // One account after the range: to_account is set to null first, both fields are enabled,
        // and then from_account gets the single name.
        assertTrue(out.contains("setValue: to_account = null\nsetEnable: [to_account, from_account] = true\nsetValue: from_account = 资产总计;\n"), out);
    }
}

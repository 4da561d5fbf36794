/*
 * Drives the push form through a click on its account field and a member dialog closing with one
 * row, then checks the logged output. The dialog must open for account dimension 2 of model 1, and
 * the chosen member must be written to the field by name and cached as a list for the push's
 * filter.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the push form's member choice of a dimension (data j26/push.json: model M01, accounts dimension seq 2). */
class J26PushMembersTest {

    @Test
    void accountFieldOpensTheMemberChoiceAndShowsTheMembersChosen() throws Exception {
        // The steps run in order: the model parameter, then the control and the click, then the
        // dialog's close, which answers the click just made. The second assertion uses endsWith
        // because the cache writes are the last output.
        String out = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                "control:account=plugin", "click:account",
                // rows as the member dialog hands them back: number, name, id, range (10: the member alone), parent at 2..6
                "closed:account=coll:[{\"a\":0,\"b\":0,\"number\":\"A1\",\"name\":\"Cash\",\"id\":13,\"scope\":10,\"pid\":0}]");
        // the multi-member choice of the account dimension (its sequence), with the up/down buttons accounts get
        assertTrue(out.contains("showForm: bcm_mulmemberf7base_tem {sign=account, isUpDownBtn=true, KEY_MODEL_ID=1, dimension=2}\n"), out);
        // the chosen member shown by name and kept for the push's filter
        assertTrue(out.endsWith("setValue: account = Cash\npageCache.put: isCloseTipWindow = false\npageCache.put: account = "
                + "[{\"number\":\"A1\",\"scope\":\"10\",\"name\":\"Cash\",\"dimKey\":\"account\",\"pid\":\"0\",\"id\":\"13\"}]\n"), out);
    }
}

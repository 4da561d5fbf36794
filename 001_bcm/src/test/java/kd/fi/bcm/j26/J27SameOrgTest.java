/*
 * Sets the first row's investee to org 34 in the relation search. The test expects a business
 * exception because the investee equals its shareholder.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: a relation row whose investee is its shareholder, in the relation search (page and data as J27DirectOver100Test). */
class J27SameOrgTest {

    @Test
    void anInvesteeThatIsItsOwnShareholderIsRefused() throws Exception {
        String data = J27DirectOver100Test.data("direct.json");
        // G's stored row: E1 holds E2; E2 typed as investor too
        String out = J27DirectOver100Test.search(data, "set:entryentity2.investeecompany2[0]=bcm_entitymembertree:34");
        // The exception is the last thing the run prints.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 投资单位和被投资单位不能相同。\n"), out);
    }
}

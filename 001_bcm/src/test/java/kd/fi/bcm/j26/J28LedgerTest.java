/*
 * Checks that getAcct and getAcctcf pass the request to the ledger's registered formula service
 * and turn its answer into a single-key map. On success the key is true and holds the value. When
 * the answer's type is -1, the key is false and holds the ledger's message.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;



import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: ledger balances the add-in asks by ACCT / ACCTCF (j26/acct.json: the ledger app registered for its formulas and its answer). */
class J28LedgerTest {

    @Test
    void theAccountBalanceIsAskedOfTheLedgersRegisteredFormulaService() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/acct.json"));
        String acct = "{\"yearNumber\":\"2024\",\"periodNumber\":\"1\",\"entityNumber\":\"E1\",\"currencyNumber\":\"CNY\",\"accounBookType\":\"1\","
                + "\"account\":\"1001\",\"valType\":\"QMYE\"}";
        // the ledger's answer for the formula's code (A, the first of the request)
        assertEquals("{\"true\":1500.25}", request("getAcct", acct));
        // the ledger refuses (type -1): the add-in is told false with the ledger's message
        DispatchServiceHelper.ANSWERS.put("fi/gl/GLFormulaService/calc", "{\"A\":{\"type\":-1,\"v\":\"no account 1001\"}}");
        assertEquals("{\"false\":\"no account 1001\"}", request("getAcctcf", acct));
    }
}

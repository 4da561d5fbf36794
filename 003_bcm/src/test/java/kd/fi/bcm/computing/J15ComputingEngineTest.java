/*
 * Runs scripts on a ComputingEngine built over an Outline for model J15M and checks what the
 * script sees. An ExtendResultSet exposes its columns as row properties, and its forEach stops
 * once the callback returns true. An unknown column raises an error, and Journal is available as a
 * constructor.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.journal.KJournal;

/** The script objects of a business rule as the engine hands them to its script. */
class J15ComputingEngineTest {

    /**
     * Builds a result set with the columns org and amount, one row per amount given, with org set
     * by position to E0, E1 and so on.
     */
    private static ExtendResultSet rows(Object... amounts) {
        EDResultSetMetaData meta = new EDResultSetMetaData();
        meta.addColumnMeta("org");
        meta.addColumnMeta("amount");
        ExtendRow[] rows = new ExtendRow[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            rows[i] = new ExtendRow(meta);
            rows[i].addValue("E" + i);
            rows[i].addValue(amounts[i]);
        }
        EDResultSet set = new EDResultSet();
        set.setRows(rows);
        return new ExtendResultSet(null, null, set);
    }

    @Test
    void resultSetRowsAreReadByColumnAndWalkedWithAScriptFunctionUntilItAnswersTrue() {
        ComputingEngine engine = new ComputingEngine(null, new Outline(null, "J15M"));
        String script = "var seen = [];"
                + "rs.forEach(function(row, i) { seen.push(row.org + '=' + row['amount'] + '@' + i); return row.amount > 20; });"
                + "seen.join(',') + ' of ' + rs.length";
        Object result = engine.execute(script, Collections.singletonMap("rs", rows(new BigDecimal("12.500"), new BigDecimal("30"), new BigDecimal("7"))));
        // 12.500 prints as 12.5. The second row's 30 is greater than 20, so forEach stops there
        // and the third row is never visited, while length still reports all 3.
        assertEquals("E0=12.5@0,E1=30@1 of 3", result);
    }

    @Test
    void anUnknownColumnFailsTheScriptWithTheRowsMessage() {
        ComputingEngine engine = new ComputingEngine(null, new Outline(null, "J15M"));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> engine.execute("rs.forEach(function(row) { return row.nosuch; })", Collections.singletonMap("rs", rows(BigDecimal.ONE))));
        // The assertion matches the message text the row raises, so any change to that wording
        // breaks this test.
        assertTrue(String.valueOf(e.getMessage()).contains("not supported property [nosuch]"), e.getMessage());
    }

    @Test
    void journalIsKnownByItsScriptName() {
        Object journal = new ComputingEngine(null, new Outline(null, "J15M")).execute("var j = new Journal(); j", null);
        // The object built by the script's Journal is compared by class with the object that
        // KJournal unwraps to.
        assertEquals(new KJournal().unwrap().getClass(), journal.getClass());
    }
}

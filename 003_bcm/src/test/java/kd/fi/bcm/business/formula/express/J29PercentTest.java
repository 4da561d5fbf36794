/*
 * Parses A1%*200 with ExpressParser, looks up the single cell reference by the UUID it was encoded
 * as, and evaluates the encoded expression with FelCalculateEngine.
 */
package kd.fi.bcm.business.formula.express;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/** A percent of a cell, as formula calculation encodes it and reads it back. */
class J29PercentTest {

    @Test
    void aPercentOfACellIsCalculatedAsItsHundredth() throws Exception {
        Pair<String, List<IFormula>> pair = new ExpressParser().parse("A1%*200", new EncoderService());
        String code = pair.p2.get(0).getUUID();
        // Only the name equal to the cell's UUID resolves to 5; any other name gets a null value.
        // 5% of 200 is 0.05 * 200 = 10.
        Object result = FelCalculateEngine.engine(name -> new Value(code.equals(name) ? new BigDecimal("5") : null))
                .calculate(pair.p1);
        // compareTo ignores scale, so a result of 10 or 10.00 both pass.
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(String.valueOf(result))), pair.p1 + " gave " + result);
    }
}

/*
 * Checks that QCfilterUtils.getFyAndPeriodFilter, asked for the next period (type "1") from the
 * last January day of a day-period model, returns filters that point at the first of February in
 * the same fiscal year. The model, the year and both day members are saved first with
 * J15RuleRunTest.save.
 */
package kd.fi.bcm.business;

import static kd.fi.bcm.computing.J15RuleRunTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.sql.util.QCfilterUtils;

/** Rates of the next period (type 1) for a model whose periods are days (YD_D...), as the rate lookups ask for them. */
class J03DayPeriodTest {

    @Test
    void theNextDayOfAMonthsLastDayIsTheFirstOfTheNextMonth() {
        DynamicObject model = save("bcm_model", "number", "J03D", "name", "Days");
        DynamicObject fy = save("bcm_fymembertree", "number", "FY2024", "model", model.getPkValue());
        DynamicObject jan31 = save("bcm_periodmembertree", "number", "YD_D0131", "model", model.getPkValue());
        // The following day must exist as well, because the period filter is expected to carry its
        // id.
        DynamicObject feb1 = save("bcm_periodmembertree", "number", "YD_D0201", "model", model.getPkValue());

        QFilter[] next = QCfilterUtils.getFyAndPeriodFilter(String.valueOf(model.getPkValue()), String.valueOf(fy.getPkValue()),
                String.valueOf(jan31.getPkValue()), "1").toArray();

        // The array order is part of what is asserted: the period filter comes first and the
        // fiscal year filter second.
        assertEquals("period", next[0].getProperty());
        assertEquals(feb1.getPkValue(), next[0].getValue());
        assertEquals(fy.getPkValue(), next[1].getValue());
    }
}

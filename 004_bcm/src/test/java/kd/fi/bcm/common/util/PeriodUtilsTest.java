/*
 * Checks how PeriodUtils turns period numbers such as M_M03 into integers, builds them back from a
 * number and a prefix, refuses or passes through non-standard ones, and picks out the first period
 * of each kind.
 */
package kd.fi.bcm.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class PeriodUtilsTest {

    @Test
    void standardPeriodsTurnIntoNumbersAndBack() {
        assertEquals(3, PeriodUtils.trans2IntPeriod("M_M03"));
        // A mixed prefix such as Q_HF2 is still expected to yield its number, 2.
        assertEquals(2, PeriodUtils.trans2IntPeriod("Q_HF2"));
        // Month numbers are padded to two digits, so 3 gives M_M03, while quarter numbers are not,
        // so 4 gives Q_Q4.
        assertEquals("M_M03", PeriodUtils.combiePeriod(3, PeriodUtils.P_M_01_PREFIX));
        assertEquals("M_M12", PeriodUtils.combiePeriod(12, PeriodUtils.P_M_01_PREFIX));
        assertEquals("Q_Q4", PeriodUtils.combiePeriod(4, PeriodUtils.P_Q_Q1_PREFIX));
        // The split keeps the digits as text, leading zero included.
        assertArrayEquals(new String[] {"M_M", "01"}, PeriodUtils.splitPeriod("M_M01"));
        assertEquals(3, PeriodUtils.splitPeriod2Int("Q_Q3"));
    }

    @Test
    void nonStandardPeriodsAreRefusedOrKeptAsText() {
        assertThrows(KDBizException.class, () -> PeriodUtils.trans2IntPeriod("X_1"));
        assertFalse(PeriodUtils.isStandardPeriod(null));
        assertEquals(PeriodUtils.NOT_STANDARD_PERIOD, PeriodUtils.getPeriodType("W_1"));
        // X_1 throws, but M_Madj is expected back unchanged as text.
        assertEquals("M_Madj", PeriodUtils.trans2IntPeriod("M_Madj"));
    }

    @Test
    void onlyTheFirstPeriodOfEachKindStartsTheYear() {
        assertTrue(PeriodUtils.isFirstPeriod("M_M01"));
        assertTrue(PeriodUtils.isFirstPeriod("HF_HF1"));
        assertFalse(PeriodUtils.isFirstPeriod("M_M02"));
    }
}

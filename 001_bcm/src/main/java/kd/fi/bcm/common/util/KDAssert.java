/*
 * Throws the exception built by the supplier when a condition fails. The supplier is only called
 * on failure, so building the exception costs nothing when the check passes.
 */
package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * Checks that throw the supplied exception when they fail.
 */
public class KDAssert {

    public static void assertTrue(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (!condition) {
            throw exception.get();
        }
    }

    public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
        assertTrue(!condition, exception);
    }
}

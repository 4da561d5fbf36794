/*
 * Function type that is also Serializable, so lambdas of this type are serializable.
 */
package kd.fi.bcm.common.constant;

import java.io.Serializable;
import java.util.function.Function;

public interface SFunction<T, R> extends Function<T, R>, Serializable {
}

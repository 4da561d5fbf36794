/*
 * Converts a source T into a result R, with context S supplied on demand.
 */
package kd.fi.bcm.business.template.model;

import java.util.function.Supplier;

public interface ILoader<T, R, S> {

    R loadDynaObject(T t, Supplier<S> s);

}

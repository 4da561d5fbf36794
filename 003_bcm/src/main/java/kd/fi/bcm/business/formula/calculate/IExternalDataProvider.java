/*
 * Key-based read access to external data: a value lookup and a presence check.
 */
package kd.fi.bcm.business.formula.calculate;

/**
 * 外部三方data provider
 */

public interface IExternalDataProvider {

    Object get(String key);
    boolean containsKey(String key);
}

/*
 * Keyed lookup pairing get with a containsKey membership check.
 */
package kd.fi.bcm.spread.formula;

public interface IValueSupplier<K, V> {
	
	public V get(K key);
	
	public boolean containsKey(K key);

}

package kd.fi.bcm.business.disclosure.template;

import java.util.function.Supplier;

/**
 * Contract for building R from loaded data T, drawing context values S from supplier.
 */
public interface  ILoader<T,R,S> {
	
	R loadDynaObject(T dynamicObjects,Supplier<S> supplier);

}

/*
 * Base for wrappers that hold a target object and evaluate expression strings into a caller-chosen
 * type.
 */
package kd.fi.bcm.business.convert.convertor.calculate;

public abstract class CalculateEngineProxy <T> {

    protected T proxy ;

    public CalculateEngineProxy(T proxy){
        this.proxy = proxy;
    }

    public abstract  <V> V calculate (String express);
}

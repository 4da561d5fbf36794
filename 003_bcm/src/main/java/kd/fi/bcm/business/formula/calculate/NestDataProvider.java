/*
 * Reads formula results from a CalculateService result map for nested formulas.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;

public class NestDataProvider implements INestDataProvider {


    final CalculateService service;

    public NestDataProvider(CalculateService service) {
        this.service = service;
    }

    @Override
    public Object get(String key) {

        // A CalcQueue entry is unwrapped to its current value through transVal; other values pass
        // through unchanged.
        return transVal(service.getResultMap().get(key));
    }

    @Override
    public boolean containsKey(String key) {
       return service.getResultMap().containsKey(key);
    }

    /**
     * 根据key获取原始数据
     * @param key
     * @return
     */
    @Override
    public Object getOriginal(String key) {
        // Every '$' is removed before the lookup, e.g. key a$b reads entry ab, and the raw entry
        // is returned without unwrapping.
        if(key.contains("$")){ //去除掉$号
            key=key.replace("$","");
        }

        return   service.getResultMap().get(key);
    }

    public Object transVal(Object v){
        if(v instanceof CalcQueue){
            return CalcQueue.class.cast(v).getValue();
        }else{
            return v;
        }
    }
}

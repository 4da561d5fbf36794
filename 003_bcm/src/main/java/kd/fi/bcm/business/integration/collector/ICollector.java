/*
 * Contract for collectors; collect2 returns null unless an implementation overrides it.
 */
package kd.fi.bcm.business.integration.collector;

import java.util.Map;

public interface ICollector {

    Map<String, Object> collect();

    default Object collect2(){
        return null;
    }
}

/*
 * Callback that receives one adjustment header with its detail rows.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface AdjConsumer {

    void accept(DynamicObject adjustData, List<DynamicObject> adjustDetails);
}

/*
 * IFarModel implementation whose two methods both return null, giving callers no dimension list
 * and no default value.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FarEBModel implements IFarModel{
    @Override
    public List<DynamicObject> getAllDimByModelId(Long modelId) {
        return null;
    }

    @Override
    public String getDimDefaultValue(String shortNumber) {
        return null;
    }
}

/*
 * Builds a range-based spreadsheet instruction. Each added range becomes a map of R, C, RC and CC
 * values. createInstruction puts the whole list under the RANGE key of the ActionModel properties.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

class RangeActionModel extends ActionModel {

    private final List<Map<String, Object>> rangeList = new ArrayList<>(16);

    public RangeActionModel(String actionSign) {
        super(actionSign);
    }

    /**
     * For example, addRange(2, 3, 1, 4) appends a map with R=2, C=3, RC=1 and CC=4.
     */
    public void addRange(int r, int c, int rc, int cc) {
        rangeList.add(MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.R.k(), r, SpreadProperties.SetCellStyleMethod.C.k(), c,
                SpreadProperties.SetCellStyleMethod.RC.k(), rc, SpreadProperties.SetCellStyleMethod.CC.k(), cc));
    }

    @Override
    public Object createInstruction() {
        Map<String, Object> properties = getProperties();
        properties.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        return properties;
    }
}

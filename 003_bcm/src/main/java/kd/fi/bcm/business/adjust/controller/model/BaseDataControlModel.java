/*
 * Binds a form field key to a dimension and reuses the text-field display rules, choosing the
 * control type from the dimension when no type is given.
 */
package kd.fi.bcm.business.adjust.controller.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class BaseDataControlModel extends TextControlModel {
    /**
     * Numbers of the scenario, year, period and process dimensions plus the merge-node key; the 5
     * is only an initial capacity.
     */
    protected static final Set<String> COMMON_DIM_SET = new HashSet(5);

    static {
        COMMON_DIM_SET.add(DimTypesEnum.SCENARIO.getNumber());
        COMMON_DIM_SET.add(DimTypesEnum.YEAR.getNumber());
        COMMON_DIM_SET.add(DimTypesEnum.PERIOD.getNumber());
        COMMON_DIM_SET.add(DimTypesEnum.PROCESS.getNumber());
        COMMON_DIM_SET.add("bcm_mergenode");
    }

    private Dimension dimension;

    public BaseDataControlModel(String f7key, Dimension dimension, int type) {
        super(f7key, type);
        this.dimension = dimension;
    }

    public BaseDataControlModel(String f7key, Dimension dimension) {
        // Type 1 makes TextControlModel.showView always disable the field, so a year dimension,
        // for example, is shown read-only while other dimensions get type 0.
        super(f7key, COMMON_DIM_SET.contains(dimension.getNumber()) ? 1 : 0);
        this.dimension = dimension;
    }

    @Override
    public void showView(IFormView view) {
        super.showView(view);
    }

    public Dimension getDimension() {
        return this.dimension;
    }
}

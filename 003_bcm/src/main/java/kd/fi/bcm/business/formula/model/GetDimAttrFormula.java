/*
 * Carries a dimension-to-member map and a row/column dimension map for the get_dim_attr formula.
 * fillBack does nothing with a result map. The key is the formula's UUID, so it is null until
 * setUUID runs.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * 取维度上的属性值
 *
 */
public class GetDimAttrFormula extends Formula {
    private Map<String, String> dim2MemMap;
    private Map<String, String> colRowDim;

    /**
     * 行列维度内码映射关系
     * A:row
     * B:col
     */
    public Map<String, String> getColRowDim() {
        return colRowDim;
    }

    public void setColRowDim(Map<String, String> colRowDim) {
        this.colRowDim = colRowDim;
    }

    public Map<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    public void setDim2MemMap(Map<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }

    @Override
    public void fillBack(Map<String, Object> result) {

    }

    @Override
    public String getKey() {
        return getUUID();
    }

    @Override
    public String getName() {
        return "get_dim_attr";
    }
}

/*
 * Prepares a data-set calculation for preview by letting the caller override the data set's
 * dimension members. The constructor first runs the parent setup for the data set id, and only
 * then applies the caller's dimension values through buildParam.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * @description:预览数据集
 */
public class PreviewDataSetCalculate extends DataSetCalculate {

    public PreviewDataSetCalculate(Long dataSetId,Map<String,String> dims) {
        super(dataSetId);
        buildParam(dims);
    }


    /**
     * Reads varParams and dimMembers from DataSetCalculate. Example: dims {A:"x", Z:"y"} with
     * dimMembers holding only A changes A to "x" and ignores Z.
     */
    private void buildParam(Map<String, String> dims) {
        if(!CollectionUtils.isEmpty(varParams)){
            // This runs before the empty-map check, so it happens even when no dimension override
            // follows.
            dbHandler(null);
        }
        if(CollectionUtils.isEmpty(this.dimMembers) || CollectionUtils.isEmpty(dims)){
            return;
        }
        // only dimensions already known to the data set are overridden
        for (Map.Entry<String, String> entry : dims.entrySet()) {
            if(dimMembers.containsKey(entry.getKey())){
                dimMembers.put(entry.getKey(),entry.getValue());
            }
        }
    }


}

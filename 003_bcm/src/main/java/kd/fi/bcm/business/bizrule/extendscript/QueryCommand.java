/*
 * Holds the inputs of one extended-model query. The constructor passes the model, group and
 * extended-model numbers to EdQueryComInfo. The setters add an enable flag, the computing outline,
 * the summed-column map and the scope dimension map, which query code reads back later.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * QueryCommand extends EdQueryComInfo
 */
public class QueryCommand extends EdQueryComInfo {

    /**
     * 是否开启扩展模型
     */
    private Boolean IsEnable;

    /**
     * 输出对象
     */
    private IOutline outline;

    /**
     * 列表合计多列
     */
    private Map<String, String> dimQcpMap;

    /**
     * 维度作用域
     */
    private Map<String, String> FIX_DIMS;


    public QueryCommand(String modelNum, String extGroup, String extendModelNum) {
        super(modelNum, extGroup, extendModelNum);
    }

    public Boolean getEnable() {
        return IsEnable;
    }

    public void setEnable(Boolean enable) {
        IsEnable = enable;
    }

    public Map<String, String> getDimQcpMap() {
        return dimQcpMap;
    }

    public void setDimQcpMap(Map<String, String> dimQcpMap) {
        this.dimQcpMap = dimQcpMap;
    }

    /**
     * Returns the dimension-to-member map built from the outline's scope items; it stays null
     * until setFixDims is called.
     */
    public Map<String, String> getFixDims() {
        return FIX_DIMS;
    }

    public void setFixDims(Map<String, String> FIX_DIMS) {
        this.FIX_DIMS = FIX_DIMS;
    }

    public IOutline getOutline() {
        return outline;
    }

    public void setOutline(IOutline outline) {
        this.outline = outline;
    }
}

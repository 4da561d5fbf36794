/*
 * Holds the state shared by the business-status checks of one query: the query command, an
 * effective-combination checker built from the model that query names, and a stop flag and status
 * code that callers can set and read.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.util.Map;

import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 业务状态引擎上下文
 */
public class BizStatusContext {

    /*查询信息*/
    private QueryStatusCommandInfo queryInfo;

    private EffectCombChecker effCombChecker;

    private boolean isStopPreData;

    private int stopBizCode;

    public BizStatusContext(QueryStatusCommandInfo queryInfo) {
        // With a null query both fields stay null, so getQueryCommandInfo and getEffCombChecker
        // return null and isCommonDimsIncludeDim returns false.
        if (queryInfo != null) {
            this.queryInfo = queryInfo;
            // 生效检查
            this.effCombChecker = new EffectCombChecker(MemberReader.findModelIdByNum(queryInfo.getModelNumber()));
        }
    }

    /**
     * True only when the dimension has a non-null entry among the common dimensions; a query
     * without any common dimensions gives false.
     */
    public boolean isCommonDimsIncludeDim(String dimNum) {
        if (queryInfo != null) {
                Map<String, Object[]> commonDims = queryInfo.getCommonDims();
                if (commonDims != null && commonDims.get(dimNum) != null) {
                    return true;
                }
        }
        return false;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryInfo;
    }

    public EffectCombChecker getEffCombChecker() {
        return effCombChecker;
    }

    public boolean isStopPreData() {
        return isStopPreData;
    }

    public void setStopPreData(boolean stopPreData) {
        isStopPreData = stopPreData;
    }

    public int getStopBizCode() {
        return stopBizCode;
    }

    public void setStopBizCode(int stopBizCode) {
        this.stopBizCode = stopBizCode;
    }
}

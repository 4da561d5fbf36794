/*
 * Decides whether a selected year and period equal the initial period configured for a model,
 * scenario and organization. isInitPeriod loads the bcm_initperiod record and compares years. It
 * then resolves the selected period's number from the period tree and leaves the string match to
 * checkPeriod.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * description: 期初服务类
 */
public class InitPeriodServiceHelper {


    /**
     * 判断当前时间是否期初期间
     *
     * @param modelId 模型id
     * @param orgId   组织id
     * @param scenarioId 方案id
     * @param selectYearNum  所选择的年
     * @param selectPeriodId  所选择的期间
     */
    public static boolean isInitPeriod(Object modelId, Object orgId, Object scenarioId, String selectYearNum, Object selectPeriodId) {
        QFilter qcf = new QFilter("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("org", QCP.equals, orgId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_initperiod", "org.id, inityear, initperiod", new QFilter[]{qcf});
        if (obj != null) {
            int initYear = obj.getInt("inityear");
            int selectYear = 0;
            try {
                // Drops the first two characters before parsing, so "FY2024" gives 2024. A null,
                // too short or non-numeric value lands in the catch and returns false.
                selectYear = Integer.parseInt(selectYearNum.substring(2));
            } catch (Exception e) {
                return false;
            }
            if (initYear == selectYear) {//年相同时
                String initPeriod = obj.getString("initperiod");
                QFilter qcf1 = new QFilter("id", QCP.equals, selectPeriodId);
                qcf1.and("model", QCP.equals, modelId);
                DynamicObject dot = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "number,relatednumber", new QFilter[]{qcf1});
                // A non-empty relatednumber takes precedence; otherwise the member's own number is
                // compared.
                String selectPeriod = StringUtils.isNotEmpty(dot.getString("relatednumber")) ? dot.getString("relatednumber") : dot.getString("number");
                return checkPeriod(selectPeriod, initPeriod);
            }
        }
        // Both a missing configuration and a different year mean the selection is not the initial
        // period.
        return false;
    }

    /**
     * Rebuilds the expected number from the selected period's prefix. For "M" it adds "M" and
     * zero-pads a one-digit initPeriod, so "3" becomes "M_M03" and matches selectPeriod "M_M03".
     * Other prefixes append initPeriod unchanged.
     */
    private static boolean checkPeriod(String selectPeriod, String initPeriod) {
        String [] temp = selectPeriod.split("_");
        String pre = temp[0]+"_";
        if ("M".equals(temp[0])) {
            pre = pre + "M";
            if (initPeriod.length() == 1) {
                pre = pre + "0";
            }
        }
        if (selectPeriod.equals(pre+initPeriod)){
            return true;
        }
        return false;
    }

}

/*
 * Drives the analysis design page with one item-refresh event for a dashboard component on data
 * set 505, and checks that each invalid range setting comes back as an error attached to that
 * item. refresh splices a dashboard config into a fixed event and runs it against three joined
 * store files. told runs that event and matches one fragment of the output. The fragment holds
 * both the computed single value and the error message, so it confirms that the value and the
 * error arrive together.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the range rules of a dashboard (AnalysisCalcHelper.fillStyle/checkValue) on single-value data set DS5
 * (j22/dashboard.json, the cube's cash of E01: 10), refreshed on the design page (EVENT_ITEM_REFRESH): each broken rule is told on the item.
 */
class J22DashboardRangeTest {

    /**
     * The dashboard text is inserted raw into the event JSON, so it must itself be valid JSON,
     * including a bare null inside aimValues.
     */
    private static String refresh(String dashboard) throws Exception {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22/analytics_solution_store.json",
                "../j22/far_calc.json", "../j22/dashboard.json"), "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_ITEM_REFRESH,{\"primaryKey\":\"k5\",\"item\":{\"id\":\"9\","
                + "\"type\":\"analysis_dashboard\",\"c\":{\"config\":{\"dashboard\":" + dashboard + "}},\"dataset\":{\"id\":\"505\",\"request\":{}}}}");
    }

    private static void told(String dashboard, String msg) throws Exception {
        String out = refresh(dashboard);
        // The expected fragment fixes key order and requires data ["10"] next to the error. A
        // broken rule still returns the computed value, and the message sits under error.msg of
        // the same item.
        assertTrue(out.contains("\"data\":[\"10\"],\"drillingdim\":{},\"id\":\"9\",\"type\":\"analysis_dashboard\",\"error\":{\"msg\":\"" + msg + "\"}"), out);
    }

    /** No interval count, a minimum above the maximum, an interval value below the minimum, above the maximum, or not above the one before. */
    @Test
    void aDashboardsBrokenRangeRuleIsTold() throws Exception {
        told("{\"min\":0,\"max\":20,\"aimValues\":[3]}", "区间值数量不能为空。");
        told("{\"min\":30,\"max\":20,\"targetValueCount\":1,\"aimValues\":[3]}", "区间值范围定义错误,最小值不能大于最大值。");
        // In every multi-value case the second value breaks the rule, so the message names
        // interval 2. For example, [3,-1] with min 0 fails on -1; [8,8] shows that an equal value
        // counts as out of order.
        told("{\"min\":0,\"max\":20,\"targetValueCount\":2,\"aimValues\":[3,-1]}", "区间值2不能小于最小值。");
        told("{\"min\":0,\"max\":20,\"targetValueCount\":2,\"aimValues\":[3,21]}", "区间值2不能大于最大值。");
        told("{\"min\":0,\"max\":20,\"targetValueCount\":2,\"aimValues\":[8,8]}", "区间值2顺序定义错误,后续区间值不能小于前序区间值。");
        told("{\"min\":0,\"max\":20,\"targetValueCount\":2,\"aimValues\":[3,null]}", "区间值2不能为空。");
    }
}

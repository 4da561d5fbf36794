/*
 * Builds a lookup from business-status codes to hex color strings and reads colors back out of it.
 * getStatusAndColorInfo creates a new map on every call, so a caller builds it once and passes it
 * to getColorByStatusCode for each lookup.
 */
package kd.fi.bcm.business.bizstatus.utils;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;

/**
 * 颜色提供工具类
 */
public class BizStatusUtil {

    /**
     * Makes 17 put calls keyed by codes from BizStatusAccessFactory.StatusCodeEnum. Fourteen codes
     * share "#C5D9F1", ValidCrossControl and ValidEntityControl get "#FABF8F", and DataFlowControl
     * gets "#808080". If two enum constants returned the same code, the later put would replace
     * the earlier color.
     */
    public static Map<Integer, String> getStatusAndColorInfo() {
        Map<Integer, String> codeAndColor = new HashMap<>(14);
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode(), "#FABF8F");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode(), "#808080");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode(), "#C5D9F1");
        codeAndColor.put(BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode(), "#FABF8F");

        return codeAndColor;
    }

    /**
     * The int code is autoboxed to Integer for the lookup, so any code that getStatusAndColorInfo
     * did not register yields null.
     */
    public static String getColorByStatusCode(Map<Integer, String> statusAndColorInfo, int statusCode) {
        return statusAndColorInfo.get(statusCode);
    }
}

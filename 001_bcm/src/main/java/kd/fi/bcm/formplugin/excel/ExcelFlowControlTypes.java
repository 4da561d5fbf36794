/*
 * Exposes the codes of six StatusCodeEnum entries as an unmodifiable list, so callers cannot
 * change their order or content; add or set throws UnsupportedOperationException.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;

/**
 * Business status types queried for the spreadsheet add-in when the caller names none: the
 * controls that decide whether report data may be written.
 */
public class ExcelFlowControlTypes {

    /**
     * The codes are read once, when the class loads.
     */
    public static final List<Integer> types = Collections.unmodifiableList(Arrays.asList(
            StatusCodeEnum.NoPermControl.getCode(),
            StatusCodeEnum.ValidEntityControl.getCode(),
            StatusCodeEnum.ReportStatusControl.getCode(),
            StatusCodeEnum.DataFlowControl.getCode(),
            StatusCodeEnum.PeriodManageControl.getCode(),
            StatusCodeEnum.PermissionControl.getCode()));
}

/*
 * A report-list variant that deletes no existing reports. It reuses an old report when both
 * formulas still match and otherwise creates a new one. When the check ends, it only saves the
 * status builder and does not store or filter the report lists.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

import org.apache.commons.collections.CollectionUtils;

public class ChkCheckReportListNoReportService extends ChkCheckReportListService {

    /**
     * The field and getInstance are typed as the parent class, so callers get this subclass's
     * behaviour through a ChkCheckReportListService reference.
     */
    private static final ChkCheckReportListService CHK_CHECK_REPORT_LIST_NO_REPORT_SERVICE = new ChkCheckReportListNoReportService();

    public static ChkCheckReportListService getInstance() {
        return CHK_CHECK_REPORT_LIST_NO_REPORT_SERVICE;
    }

    /**
     * Both deletion hooks are emptied, so earlier reports survive a rerun.
     */
    @Override
    protected void deleteLastCheckReports(ICalContext ctx) {
        // do nothing
    }

    @Override
    protected void deleteInvalidReports(ICalContext ctx) {
        // do nothing
    }

    /**
     * 获取已存在的报告,公式一致时沿用原报告,否则新建报告
     *
     * @param service 计算上下文
     * @param newReportsAfterResult  新建的报告
     * @param oldReportAfterCheck       沿用的已存在报告
     * @param oldresultmap  原来根据条件过滤的已存在的报告
     * @param resultModel 勾稽规则公式计算结果
     * @return 沿用或新建的报告
     */
    protected DynamicObject getReport(CalculateService service, List<DynamicObject> newReportsAfterResult, List<DynamicObject> oldReportAfterCheck,
                                      Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel,Map<String, Boolean> allChkResultModel) {
        String resultkey = ChkCheckServiceHelper.getResultkey(resultModel.getSetid(), resultModel.getProcess(), resultModel.getCurrency());
        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();

        List<DynamicObject> objs = oldresultmap.get(resultkey);
        DynamicObject obj = null;
        // 报告已存在且有效,根据两个公式筛选
        if (CollectionUtils.isNotEmpty(objs)&& allChkResultModel!=null && Boolean.TRUE.equals(allChkResultModel.get(resultkey))) {
            Optional<DynamicObject> first = objs.stream().filter(dy -> fulllformula.equals(dy.getString("fulllformula"))
                    && fullrformula.equals(dy.getString("fullrformula"))).findFirst();
            if (first.isPresent()) {
                //两个公式都一致,沿用原来的报告
                obj = first.get();
                oldReportAfterCheck.add(obj);
                // Moving the matched report out of objs stops a second result with the same key
                // from reusing the same report.
                objs.remove(obj);
            }
        }
        // 重新创建
        if (obj == null) {
            // Reached when there is no old report, when the flag is not true, or when no old
            // report matches both formulas. The new report is added to newReportsAfterResult.
            obj = ChkCheckServiceHelper.initReportByCtx(service.get_ctx());
            newReportsAfterResult.add(obj);
        }
        return obj;
    }

    @Override
    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck,
                              List<DynamicObject> oldReportAfterCheck) {
        // Only the status builder is saved. The report lists passed in are ignored here.
        csb.save();
    }

}

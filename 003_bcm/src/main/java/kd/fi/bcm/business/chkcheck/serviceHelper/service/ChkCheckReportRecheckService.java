/*
 * Reruns the check for the reports whose ids are in "reportIds", through one instance that cannot
 * be subclassed. Before checking, it deletes reports that match the context's org, period, year,
 * model, scenario and formulas. Afterwards, it deletes listed reports that were not reused. A
 * passing report has its note and forced-pass fields cleared. It checks the workflow state of the
 * org's default currency, and it skips validation.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;

public class ChkCheckReportRecheckService extends AbstractChkCheckService {

    private static final ChkCheckReportRecheckService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ChkCheckReportRecheckService();


    /**
     * The private constructor keeps getInstance as the only way to get this service.
     */
    private ChkCheckReportRecheckService() {
    }

    public static ChkCheckReportRecheckService getInstance(){
        return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
    }


    @Override
    protected void deleteLastCheckReports(ICalContext ctx){
        List<QFilter> fl = new ArrayList<>();
        // Every context property and the formula ids together narrow the delete to reports of the
        // same org set, period, year, model and scenario that use those formulas.
        fl.add( new QFilter("org","in", ctx.getProperty("orgIds")));
        fl.add(new QFilter("period","=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("model","=", ctx.getProperty("modelId")));
        fl.add( new QFilter("scenario","=", ctx.getProperty("scenarioId")));
        List<Long> ids = ChkCheckServiceHelper.getFormulaIdByReportId(ctx);
        fl.add(new QFilter("chkformula","in", ids));
        DeleteServiceHelper.delete("bcm_chkreport",fl.toArray(new QFilter[0]));
    }

    protected List<QFilter> oldResultMapFilter(ICalContext ctx){
        List<QFilter> fl = new ArrayList<>();
        // Old reports are matched only by the ids in "reportIds".
        fl.add(new QFilter("id","in", ctx.getProperty("reportIds")));
        return fl;
    }

    @Override
    protected String getCurrency(ICalContext ctx, String process) {
        String currency = super.getCurrency(ctx, process);
        return ChkCheckServiceHelper.getCurrency(ctx, process, currency);
    }

    @Override
    protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId){
        // Only the currency is filled here.
        fillCurrency( ctx,  modelId);
    }

    @Override
    protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
        report.set("note",null);
        report.set("forcedpasser", null);
        report.set("forcedpasstime", null);       //勾稽核对通过的时候因为要判断note是否为空，修改为空为null
    }

    @Override
    protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck) {
        //删除剩余未使用的报告
        QFilter qFilters = new QFilter("id", "in", ctx.getProperty("reportIds"));
        // Deletes listed reports that were not reused. For example, with reportIds [1,2,3] and
        // only report 2 reused, reports 1 and 3 are deleted.
        List<Long> oldReportId = oldReportAfterRecheck.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        qFilters.and(new QFilter("id","not in",oldReportId));
        DeleteServiceHelper.delete("bcm_chkreport", qFilters.toArray());

    }

    @Override
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
        // 构造公式列表
        List<DynamicObject> formulaIds = ChkCheckServiceHelper.getFormulaListByReportIdExcludeProcess(ctx);
        return formulaIds;
    }

    @Override
    protected void checkFlowStatus(ICalContext ctx) {
        // 判断所选组织默认币的流程状态
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
                Collections.singletonList(ChkCheckServiceHelper.getRealOrgId(ctx)), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
        // The map is built for the single real org id, and its status is read back with the same
        // id. A submitted flow raises KDBizException and stops the check.
        McStatus mcStatus = mcStatusMap.get(ChkCheckServiceHelper.getRealOrgId(ctx));
            // 判断流程已提交或已归档，则提示不允许执行勾稽检查
            if(mcStatus.getFlow().isSubmit()){
                throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。", "ChkCheckServiceHelper_7", "fi-bcm-business", new Object[0]));
            }

    }

    @Override
    protected void valid(ICalContext ctx){
        // No validation is done in this service.
        return;
    }

    @Override
    protected void fillReportProcessProperty(ICalContext ctx){
        super.fillReportProcessProperty(ctx);
        // After the parent fills its properties, the mode is MIX when ecCurrency and pcCurrency
        // differ and ONLY_ERPT when they are equal.
        if (!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))){
            ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.MIX.getMode());
        } else{
            ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.ONLY_ERPT.getMode());
        }

    }
}

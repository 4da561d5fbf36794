/*
 * Reruns the check on the reports listed in "reportIds". fillReportProcessProperty reads those
 * reports and stores four things in the context: formula-to-process and formula-to-report maps,
 * the set of processes, and a mode. valid, checkFlowStatus and customOperation read these later,
 * so it must run first. getReport reuses an old report whose formulas match and returns null for
 * keys outside "allresultkey". customOperation deletes reports whose formula produced no result.
 * No earlier report is deleted before the check.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckReportService extends AbstractChkCheckService {

    private static final ChkCheckReportService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ChkCheckReportService();

    protected ChkCheckReportService() {
    }

    public static ChkCheckReportService getInstance(){
        return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
    }

    @Override
    protected void deleteLastCheckReports(ICalContext ctx){
        // Earlier reports are kept; only reports without a result formula are removed, in
        // customOperation.
        return;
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
    protected void fillReportProcessProperty(ICalContext ctx){
        // 提供formulaid——process的联系，把需要的流程都展开
        QFilter qFilter = new QFilter("id", "in", ctx.getProperty("reportIds"));
        // Only id, formula id, process and currency are read; the process id is turned into its
        // member number below.
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.id,process,currency", qFilter.toArray());
        Map<Long, Set<String>> map = new HashMap<>();
        Map<Long, List<Long>> formulaId2ReportId = new HashMap<>();
        Set<String> processes = new HashSet<>();
        List<String> erptProcesses  = new ArrayList<>();
        List<String> nonErptProcesses  = new ArrayList<>();
        report.forEach(dy ->{
            long formulaId = dy.getLong("chkformula.id");
            // Every report id is recorded under its formula, including reports whose process is
            // skipped below, so customOperation can still delete them.
            formulaId2ReportId.computeIfAbsent(formulaId, k->new ArrayList<>()).add(dy.getLong("id"));
            String process = MemberReader.findProcessMemberById(ctx.getCubeNumber(), dy.getLong("process")).getNumber();
            // The formula gets an entry before the skip, so a formula whose processes are all
            // skipped still maps to an empty list.
            if (!map.containsKey(formulaId)){
                map.put(formulaId, new HashSet<>());
            }
            // 未关联pc
            if (ChkCheckServiceHelper.pcNotInvolved(ctx) && ParamConstant.RptProcess.contains(process)){
                return;
            }
            map.get(formulaId).add(process);
            if (ParamConstant.ERptProcess.contains(process)){
                erptProcesses.add(process);
            } else {
                nonErptProcesses.add(process);
            }
            processes.add(process);
        });
        Map<Long, List<String>> formulaId2Process = new HashMap<>();
        map.forEach((k, v) -> formulaId2Process.put(k, new ArrayList<>(v)));
        ctx.setProperty("report_process", formulaId2Process);        //构造报告和流程的对应关系
        ctx.setProperty("report_process_list", processes);
        int reportProcessMode = 0;
        // The erpt list is tested first. For example, one ERptProcess report plus one other report
        // gives MIX. If every report was skipped, both lists are empty and the mode is
        // ONLY_NON_ERPT.
        if (erptProcesses.isEmpty()){
            reportProcessMode = ChkCheckReportModeEnum.ONLY_NON_ERPT.getMode();
        } else if(nonErptProcesses.isEmpty()){
            reportProcessMode = ChkCheckReportModeEnum.ONLY_ERPT.getMode();
        } else{
            reportProcessMode = ChkCheckReportModeEnum.MIX.getMode();
        }
        ctx.setProperty("report_process_mode", reportProcessMode);
        ctx.setProperty("report_formulaid2reportid", formulaId2ReportId);
    }


    @Override
    protected void checkFlowStatus(ICalContext ctx) {
        // 流程为空时不做判断
        Set<String> processes = (Set<String>)ctx.getProperty("report_process_list");
        // A null or empty process set skips the flow-status check.
        if (CollectionUtils.isEmpty(processes)){
            return;
        }
        ChkCheckServiceHelper.checkFlowStatus(ctx);
    }

    @Override
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
        return ChkCheckServiceHelper.getFormulaListByReportId(ctx);
    }

    @Override
    protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId){
        fillCurrency( ctx, modelId);
    }

    @Override
    protected void valid(ICalContext ctx){
        // fillReportProcessProperty always stores a set under this key, even an empty one. So this
        // only throws when that step has not run, and an empty set passes.
        if (ctx.getProperty("report_process_list") == null){
            throw new KDBizException(ResManager.loadKDString("勾稽校验报告列表传入的过程不能为空。", "AbstractChkCheckService_1", "fi-bcm-business", new Object[0]));
        }
    }

    protected boolean checkReport(DynamicObject report, String fulllformula, String fullrformula){
        /* 以下条件满足其一则认为报告须更新
        报告不存在
        报告被人为已编辑
        两个版本的formula不一致
         */
        if (report==null) {                         //报告不存在，直接传true
            return true;
        } else {
            boolean isNewReport = StringUtils.isEmpty(report.getString("fulllformula")) && StringUtils.isEmpty(report.getString("fullrformula"));
            boolean formulaDiff = !fulllformula.equals(report.getString("fulllformula")) ||!fullrformula.equals(report.getString("fullrformula"));
            // && binds before ||. A report needs updating if the parent says so, or if either
            // formula differs and the report is not new. For example, when both stored formulas
            // are empty, a differing formula alone does not count.
            return super.checkReport( report,  fulllformula,  fullrformula) ||  formulaDiff && !isNewReport;
        }
    }

    @Override
    protected DynamicObject getReport(CalculateService service, List<DynamicObject> newReportsAfterResult, List<DynamicObject> oldReportAfterCheck,
                                      Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel,Map<String, Boolean> allChkResultModel) {
        String resultkey = ChkCheckServiceHelper.getResultkey(resultModel.getSetid(), resultModel.getProcess(), resultModel.getCurrency());
        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();
        ICalContext ctx = service.get_ctx();
        List<String> allResultKey = null;
        if (ctx.getProperty("allresultkey")!=null){
            allResultKey = (List<String>)ctx.getProperty("allresultkey");
        }
        // When "allresultkey" is present, any key outside it gets no report at all.
        if (allResultKey!=null && !allResultKey.contains(resultkey)){
            return null;
        }else {
            List<DynamicObject> objs = oldresultmap.get(resultkey);
            // 在该分支下，报告已存在且oldReport有效(即公式并未被修改过)
                if (allChkResultModel!=null && allChkResultModel.get(resultkey)) {
                    Optional<DynamicObject> first = objs.stream().filter(dy -> fulllformula.equals(dy.getString("fulllformula"))
                            && fullrformula.equals(dy.getString("fullrformula"))).findFirst();
                    if (first.isPresent()) {
                        //两个公式都一致,沿用原来的报告
                        DynamicObject obj = first.get();
                        // 已经存在且两个公式一致,将其挂入到旧版需要更新的DynamicObject中
                        oldReportAfterCheck.add(obj);
                        objs.remove(obj);
                        return obj;
                    }
                } else {
                    // Any other flag, or a null map, hands the decision to the parent.
                    return super.getReport(service, newReportsAfterResult, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
                }
        }
        // A true flag with no matching old report also ends here with null.
        return null;
    }

    protected void customOperation(ICalContext ctx, List<ChkResultModel> chkResultModels){
        super.customOperation(ctx, chkResultModels);
        //删掉该流程下没有公式的报告(实际删除）
        Map<Long, List<Long>> formulaId2ReportId = (Map<Long, List<Long>>)ctx.getProperty("report_formulaid2reportid");
        List<Long> deleteReportIds = new ArrayList<>();
        // Any formula with no result model has all its recorded reports deleted. For example, with
        // {10:[1,2], 20:[3]} and results only for formula 10, report 3 is deleted.
        List<Long> formulaIds = chkResultModels.stream().map(chkResultModel -> chkResultModel.getSetid()).collect(Collectors.toList());
        formulaId2ReportId.forEach((k, v)->{
            if (!formulaIds.contains(k)){
                deleteReportIds.addAll(v);
            }
        });
        // The mapping is removed from the context once it has been used.
        ctx.removeProperty("report_formulaid2reportid");
        if (CollectionUtils.isNotEmpty(deleteReportIds)){
            QFilter qFilters = new QFilter("id", "in", deleteReportIds);
            DeleteServiceHelper.delete("bcm_chkreport", qFilters.toArray());
        }
    }

}

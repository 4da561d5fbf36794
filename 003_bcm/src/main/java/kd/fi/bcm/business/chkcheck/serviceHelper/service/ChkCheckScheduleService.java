/*
 * Schedule-run formula check service, shared as one instance, that overrides hooks of
 * AbstractChkCheckService to prepare an ICalContext. It widens the chosen processes to whole
 * groups and resolves their ids, and falls back to the ecCurrency or pcCurrency properties for
 * currency. It rejects negative dimension ids, picks a report mode from the two currencies, and
 * deletes earlier check reports for the same context. All working state lives in the context
 * passed in.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckScheduleService extends AbstractChkCheckService {

    /**
     * Single shared instance handed out by getInstance; the constructor is protected, so only this
     * package and subclasses can create others.
     */
    private static final ChkCheckScheduleService CHK_CHECK_SCHEDULE_SERVICE = new ChkCheckScheduleService();

    protected ChkCheckScheduleService(){

    }

    public static ChkCheckScheduleService getInstance(){
        return CHK_CHECK_SCHEDULE_SERVICE;
    }

    /**
     * 删除上次检查报告
     * @param ctx ctx
     */
    @Override
    protected void deleteLastCheckReports(ICalContext ctx) {
        // Together the filters match reports for this model, year, period and scenario, any of the
        // context's orgs and processes, and any formula from getAllFormulaIds.
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));

        Long orgparent = (Long) ctx.getProperty("orgparent");
        // With an orgparent set, reports stored with orgparent 0 match as well; with none, the
        // parent is not filtered.
        if(orgparent != null) {
            fl.add(new QFilter("orgparent", "=", orgparent).or("orgparent", "=", 0));
        }

        Set<Long> ids = ChkCheckServiceHelper.getAllFormulaIds(ctx);
        fl.add(new QFilter("chkformula", "in", ids));

        //例外注释的报告不删除
        fl.add(new QFilter("note", "=", ""));

        //强制通过的报告不删除
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));

        if (CollectionUtils.isNotEmpty(fl)) {
            DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
        }
    }

    @Override
    protected void fillProcess(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        List erpt = ListUtils.intersection(processList, ParamConstant.ERptProcess);
        List rpt = ListUtils.intersection(processList, ParamConstant.RptProcess);
        Set<String> newProcess = new HashSet<>(processList);
        // A group chosen only in part is completed: if ERptProcess held three entries and the list
        // named one, all three are added; an untouched group stays out.
        if (!erpt.isEmpty() && erpt.size() < ParamConstant.ERptProcess.size()) {
            newProcess.addAll(ParamConstant.ERptProcess);
        }
        if (!rpt.isEmpty() && rpt.size() < ParamConstant.RptProcess.size()) {
            newProcess.addAll(ParamConstant.RptProcess);
        }
        //如果pc不参与合并,且把合并披露的模板删除
        if(ChkCheckServiceHelper.pcNotInvolved(ctx)){
            // Runs after the completion above, so every RptProcess entry is dropped, including
            // ones chosen directly.
            ParamConstant.RptProcess.forEach(newProcess::remove);
        }
        ctx.setProcessList(new ArrayList<>(newProcess));
        ctx.setProperty("report_process_list", newProcess);
        // Must follow setProcessList, since the ids come from the updated list; the HashSet has
        // removed duplicates and not kept the input order.
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }

    @Override
    protected void fillCurrency(ICalContext ctx, long modelId) {
        super.fillCurrency(ctx, modelId);
        // Only when the parent hook left no currency and processes exist: ecCurrency is copied in,
        // and a non-empty result is resolved to its member id in the cube.
        if(ctx.getCurrency() == null && CollectionUtils.isNotEmpty(ctx.getProcessList())) {
            ctx.setProperty("currency", ctx.getProperty("ecCurrency"));
            if (StringUtils.isNotEmpty(ctx.getCurrency())) {
                long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId();
                ctx.setProperty("currencyId", currencyId);
            }
        }

    }

    @Override
    protected void valid(ICalContext ctx) {
        // Zero ids pass; any negative id among model, year, period, scenario or org raises the
        // invalid-member error.
        if (!(ctx.getModelId() < 0 || ctx.getYearId() < 0 || ctx.getPeriodId() < 0 || ctx.getScenarioId() < 0 || ctx.getOrgId() < 0)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("存在无效维度成员","ChkCheckScheduleService_4",
                "fi-bcm-business", new Object[0]));
    }

    @Override
    protected void fillReportProcessProperty(ICalContext ctx) {
        super.fillReportProcessProperty(ctx);
        // Differing ecCurrency and pcCurrency give MIX; equal ones give ONLY_ERPT.
        if(!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))){
            ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.MIX.getMode());
        }else {
            ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.ONLY_ERPT.getMode());
        }
    }

    @Override
    protected String getCurrency(ICalContext ctx,String process) {
        String currency = super.getCurrency(ctx,process);
        // With nothing from the parent, processes in ERptProcess take ecCurrency and any other
        // process takes pcCurrency.
        if (currency == null) {
            if (ParamConstant.ERptProcess.contains(process)) {
                currency = (String) ctx.getProperty("ecCurrency");
            }else {
                currency = (String) ctx.getProperty("pcCurrency");
            }
        }
        return currency;
    }
}

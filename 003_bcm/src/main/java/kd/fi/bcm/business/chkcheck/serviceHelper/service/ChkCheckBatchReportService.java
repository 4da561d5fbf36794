/*
 * Runs the reconciliation check over a formula list the caller supplies, through one shared
 * instance. beforeCheck puts the organisation and currency into the context, then validates and
 * fills the process list. initFormulaModel turns each formula setting into result models and reads
 * the models from a cache. afterCheck filters the report lists and leaves them, with the status
 * builder, in the context.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class ChkCheckBatchReportService extends AbstractChkCheckService {

    private static final ChkCheckBatchReportService CHK_CHECK_BATCH_REPORT_SERVICE = new ChkCheckBatchReportService();

    protected ChkCheckBatchReportService() {
    }

    public static ChkCheckBatchReportService getInstance(){
        return CHK_CHECK_BATCH_REPORT_SERVICE;
    }

    protected void beforeCheck(ICalContext ctx) {
        // Finds the entity member of the real org id in the cube. Its number goes under "org"
        // before setOrg writes the rest of the org data into the context.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(ctx.getCubeNumber(), ChkCheckServiceHelper.getRealOrgId(ctx)).getBaseTreeNode();
        ctx.setProperty("org", entity.getNumber());
        ChkCheckServiceHelper.setOrg(entity, ctx );
        ChkCheckServiceHelper.transferNoneSpecificCurrency(ctx, (String) ctx.getProperty("ecCurrency"), (String) ctx.getProperty("pcCurrency"));
        // The id is looked up only after transferNoneSpecificCurrency has run, so it uses whatever
        // currency the context holds then. With an empty currency, "currencyId" is not set.
        if(StringUtils.isNotEmpty( ctx.getCurrency())){
            long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId();
            ctx.setProperty("currencyId", currencyId);
        }
        // Validation and process filling run last, once org and currency are already in the
        // context.
        valid(ctx);
        fillProcess(ctx);
    }

    @Override
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {

        // Unchecked cast of the list the caller stored under "needcheckformulalist". If that
        // property was never set, this returns null.
        return (List<DynamicObject>) ctx.getProperty("needcheckformulalist");
    }

    /**
     * Both single-argument delete hooks are empty, so this service removes no earlier or invalid
     * report through them. afterCheck calls the two-argument deleteInvalidReports instead.
     */
    protected void deleteLastCheckReports(ICalContext ctx) {
    }

    protected void deleteInvalidReports(ICalContext ctx) {
    }

    @Override
    protected List<ChkResultModel> initFormulaModel(CalculateService service, List<DynamicObject> formulaSettings) {
        List<ChkResultModel> chkResultModels = new ArrayList<>();
        ICalContext ctx = service.get_ctx();
        Map<String, Map<Long, DynamicObject>> memberMap = (Map<String, Map<Long, DynamicObject>>)ctx.getProperty("memberData");
        for(DynamicObject obj : formulaSettings){

            // The cache key is per formula id; for example, id 1001 gives "formulaSetting1001".
            // The loader runs only on a miss, so a cached model keeps the member map of the
            // context that first loaded it.
            ChkFormulaModel ckm = GlobalCacheServiceHelper.getOrLoadChkCheckCache("formulaSetting" + obj.getLong("id"), ()->{
                ChkFormulaModel ckm1 = new ChkFormulaModel();
                ckm1.loadDynaObj2Model(obj, memberMap, false);
                return ckm1;
            });
            ChkCheckServiceHelper.addResults(service, chkResultModels, obj, ckm);

        }
        // customOperation sees the result list only after every formula has added its results.
        customOperation(ctx, chkResultModels);
        return chkResultModels;

    }

    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck,   List<DynamicObject> oldReportAfterCheck) {
         deleteInvalidReports(ctx, oldReportAfterCheck); //已编辑过的失效的报告要删除
         removePassedReport(newReportAfterCheck, oldReportAfterCheck);   //跳过已通过的公式的报告
         removeAllZeroReport(newReportAfterCheck, oldReportAfterCheck);  //跳过零值的报告
        // The same list objects that went through the three calls above, plus the status builder,
        // are left in the context under these keys. Nothing is saved here.
        ctx.setProperty("newReportAfterCheck", newReportAfterCheck);
        ctx.setProperty("oldReportAfterCheck", oldReportAfterCheck);
        ctx.setProperty("csb", csb);

    }

}

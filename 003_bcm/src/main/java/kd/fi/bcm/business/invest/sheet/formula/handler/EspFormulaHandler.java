/*
 * Fills in and resolves the seven arguments of an ESP call in place. Blank arguments get defaults
 * from the line and context, year and period expressions are evaluated to member numbers, and the
 * last two arguments resolve to holder and investee through walkSpecialExpress. Any other argument
 * count returns a StringExpr message.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class EspFormulaHandler extends AbstractFormulaHandler {

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        FunctionExpr funcExpr = (FunctionExpr) expr;
        List<Object> params = funcExpr.getParameters();
        if (params != null && params.size() == 7) {
            // A blank first argument takes the line's relation type only when the catalog is empty
            // or is the relation catalog.
            if (isBlank(params.get(0))) {
                String catalog = line.getCatalog();
                if (StringUtils.isEmpty(catalog) || InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                    params.set(0, new StringExpr(line.getRelationType()));
                }
            }
            if (isBlank(params.get(1))) {
            }

            if (isBlank(params.get(2))) {
                params.set(2, new StringExpr(ctx.getScenariodNum()));
            }
            // fyNum and periodNum stay empty unless their argument was an expression, so the
            // keyword checks below react only to evaluated arguments. The evaluated value must be
            // a String for the cast.
            String fyNum = "", periodNum = "";
            if (isBlank(params.get(3))) {
                params.set(3, new StringExpr(ctx.getFyNum()));
            } else if (params.get(3) instanceof Expression) {
                fyNum = (String) engineExpr(ctx, line, (Expression) params.get(3));
                params.set(3, new StringExpr(fyNum));
            }
            if (isBlank(params.get(4))) {
                // When the line has a last-period value, a blank period takes getLaspPeriod4Esp
                // rather than the context period.
                if (StringUtils.isNotEmpty(line.getLastPeriod4V())){
                    params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
                }else{
                    params.set(4, new StringExpr(ctx.getPeriodNum()));
                }
            } else if (params.get(4) instanceof Expression) {
                periodNum = (String) engineExpr(ctx, line, (Expression) params.get(4));
                params.set(4, new StringExpr(periodNum));
            }
            // CurrentYear and CurrentPeriod map back to the context's own year and period numbers.
            if(fyNum.equals("CurrentYear")){
                params.set(3, new StringExpr(ctx.getFyNum()));
            }
            if(periodNum.equals("CurrentPeriod")){
                params.set(4, new StringExpr(ctx.getPeriodNum()));
            }
            // 如果是期初期末的走单独的逻辑
            if (!StringUtils.isBlank(fyNum) && fyNum.equals("LastYear") || !StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod")) {
                // Because && binds before ||, either an evaluated LastYear or an evaluated
                // LastPeriod triggers conversion. cvtPeriodAndYear receives both texts, for
                // example LastYear with an empty period, and arguments 3 and 4 are both
                // overwritten with the resulting member numbers.
                Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
                params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
                params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));
            }
            // A blank holder becomes the line's holder. A string literal is treated as a keyword
            // once its quotes are stripped: $INVESTORGEC yields the investee's currency, and
            // unknown text passes through. Other expressions are walked, and the investee argument
            // below follows the same rules.
            if (isBlank(params.get(5))) {
                params.set(5, new StringExpr(walkSpecialExpress(ctx, HOLDERORG, line)));
            } else if (params.get(5) instanceof Expression) {
                if ((params.get(5)) instanceof StringExpr) {
                    params.set(5, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(5)), line)));
                } else {
                    params.set(5, walkExpress(ctx, (Expression) params.get(5), line));
                }
            }
            if (isBlank(params.get(6))) {
                params.set(6, new StringExpr(walkSpecialExpress(ctx, INVESTORG, line)));
            } else if(params.get(6) instanceof Expression){
                if ((params.get(6)) instanceof StringExpr) {
                    params.set(6, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(6)), line)));
                } else {
                    params.set(6, walkExpress(ctx, (Expression) params.get(6), line));
                }
            }
        } else {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business"));
        }
        return expr;
    }

    protected Optional<String> getSpecificFy(String modelNum, String fyNum, String periodNum) {
        // The key joins model, year and period without separators. The Optional result is computed
        // once per key per thread.
        return ThreadCache.get("SpecificFy" + modelNum + fyNum + periodNum, () -> PeriodUtils.trans2SpecificFy(modelNum, fyNum, periodNum));
    }

    @Override
    public String getName() {
        return "ESP";
    }

}

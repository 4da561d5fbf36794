/*
 * Handles DESP calls by overriding dealFormula with the same seven-argument resolution as the ESP
 * handler it extends. The only difference is which catalog lets a blank first argument default to
 * the line's relation type.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class DespFormulaHandler extends EspFormulaHandler {

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        FunctionExpr funcExpr = (FunctionExpr) expr;
        List<Object> params = funcExpr.getParameters();
        if (params != null && params.size() == 7) {
            if (isBlank(params.get(0))) {
                String catalog = line.getCatalog();
                // Only the change-type catalog fills a blank first argument here, whereas ESP
                // accepts an empty or relation catalog. In any other case the argument stays
                // blank.
                if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                    params.set(0, new StringExpr(line.getRelationType()));
                }
            }
            if (isBlank(params.get(1))) {
            }
            if (isBlank(params.get(2))) {
                params.set(2, new StringExpr(ctx.getScenariodNum()));
            }
            // As in ESP, the year and period texts are captured only when their argument is an
            // evaluated expression. A blank year takes the context year, and a blank period takes
            // getLaspPeriod4Esp when the line has a last-period value.
            String fyNum = "", periodNum = "";
            if (isBlank(params.get(3))) {
                params.set(3, new StringExpr(ctx.getFyNum()));
            } else if (params.get(3) instanceof Expression) {
                fyNum = (String) engineExpr(ctx, line, (Expression) params.get(3));
                params.set(3, new StringExpr(fyNum));
            }

            if (isBlank(params.get(4))) {
                if (StringUtils.isNotEmpty(line.getLastPeriod4V())){
                    params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
                }else{
                    params.set(4, new StringExpr(ctx.getPeriodNum()));
                }
            } else if (params.get(4) instanceof Expression) {
                periodNum = (String) engineExpr(ctx, line, (Expression) params.get(4));
                params.set(4, new StringExpr(periodNum));
            }
            if(fyNum.equals("CurrentYear")){
                params.set(3, new StringExpr(ctx.getFyNum()));
            }
            if(periodNum.equals("CurrentPeriod")){
                params.set(4, new StringExpr(ctx.getPeriodNum()));
            }
            // 如果是期初期末的走单独的逻辑
            if (!StringUtils.isBlank(fyNum) && fyNum.equals("LastYear") || !StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod")) {
                // Either LastYear or LastPeriod triggers conversion from the context's year and
                // period ids. Arguments 3 and 4 are then both replaced with the numbers of the
                // resulting year and period members.
                Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
                params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
                params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));
            }

            if (isBlank(params.get(5))) {
                // Holder and investee arguments default to the line's holder and investee. Quoted
                // literals are resolved as keywords such as $HOLDERORGEC, and other expressions
                // are walked.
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
            } else if (params.get(6) instanceof Expression) {
                if ((params.get(6)) instanceof StringExpr) {
                    params.set(6, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(6)), line)));
                } else {
                    params.set(6, walkExpress(ctx, (Expression) params.get(6), line));
                }
            }
        } else {
            // A null list or any count other than seven yields this message expression, under the
            // same resource key that ESP uses.
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business"));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "DESP";
    }

}

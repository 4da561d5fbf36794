/*
 * Fills empty arguments of the account function in place, using the operation context and the
 * calculation line, and returns the same expression object. Nested arguments are not walked, so
 * references inside them stay as they are.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctTypeEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class AcctFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // Only calls with at least seven arguments are touched; shorter calls are returned
        // unchanged.
        if (params.size() >= 7) {
            // 合并公司
            IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
            // An empty first argument becomes the number of the entity found by the line's org id.
            if (isBlank(params.get(0))) {
                params.set(0, new StringExpr(node.getNumber()));
            }
            // 账户类型
            if (isBlank(params.get(1))) {
                // The book type default is computed once through the thread cache and reused on
                // later calls.
                params.set(1, ThreadCache.get("BookTypeDefaultValue", FormulaAnalyze::setBookTypeDefaultValue));
            }

            // 年度
            if (isBlank(params.get(4)) || "0".equals(handelParam(params.get(4)))) {
                params.set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(ctx.getFyNum()));
            }

            // 期间
            if (isBlank(params.get(5)) || "0".equals(handelParam(params.get(5)))) {
                params.set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(ctx.getPeriodNum()));

            }
        }
        return expr;
    }

    @Override
    public String getName() {
        return AcctTypeEnum.ACCT.name;
    }
}

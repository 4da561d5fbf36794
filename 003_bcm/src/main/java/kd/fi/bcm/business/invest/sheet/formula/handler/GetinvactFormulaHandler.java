/*
 * Expands a GETINVACT call in place. Empty relation type and organisation arguments get defaults
 * from the current line, and the begin and end date keywords become concrete date strings. The
 * rules match GETINVPER, except that a holderorgec argument at index 5 is also resolved, so the
 * dates sit at indexes 6 and 7. Period dates and the model come from the thread-cached helpers
 * inherited from GetinvperFormulaHandler. Results are written into the FunctionExpr's parameter
 * list with set, and the same expression object is returned.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 期间内主体关系指标本期发生，时间跨度为开始日期到截止日期
 */
public class GetinvactFormulaHandler extends GetinvperFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // GETINVACT(catalog, relationtype, formNumber, holderorg, investorg, holderorgec, begin, end)
        List<Object> params = ((FunctionExpr) expr).getParameters();

        // A null list or any count other than eight returns a localized error StringExpr in place
        // of the call, and nothing below runs.
        if (null == params || params.size() != 8) {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }

        // 参数1-3
        if (isBlank(params.get(0))) {
            // 未指定catalog，返回全部关系
        }

        // An empty relation type becomes the line's own relation type when the line's catalog
        // equals the change-type code, and the InvChangeType.None name for every other catalog.
        if (isBlank(params.get(1))) {
            // 未提供relationType，以单元格所在catalog增加查询条件
            String catalog = line.getCatalog();
            if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                params.set(1, new StringExpr(line.getRelationType()));
            } else {
                // default查询本期发生必须是none的
                params.set(1, new StringExpr(InvChangeType.None.name()));
            }
        }
        if (isBlank(params.get(2))) {
            // 不存在多个报表的问题，暂不处理
        }

        // holderorg
        if (isBlank(params.get(3))) {
            // A blank organisation argument becomes what walkSpecialExpress returns for the
            // matching $ keyword. A StringExpr argument is passed to walkSpecialExpress as text,
            // any other Expression goes through walkExpress, and a non-blank value that is not an
            // Expression is kept.
            params.set(3, new StringExpr(walkSpecialExpress(ctx, "$HOLDERORG", line)));
        } else if (params.get(3) instanceof Expression) {
            if (params.get(3) instanceof StringExpr) {
                params.set(3, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(3)), line)));
            } else {
                params.set(3, walkExpress(ctx, (Expression) params.get(3), line));
            }
        }

        // investorg
        if (isBlank(params.get(4))) {
            params.set(4, new StringExpr(walkSpecialExpress(ctx, "$INVESTORG", line)));
        } else if (params.get(4) instanceof Expression) {
            if (params.get(4) instanceof StringExpr) {
                params.set(4, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(4)), line)));
            } else {
                params.set(4, walkExpress(ctx, (Expression) params.get(4), line));
            }
        }

        // holderorgec
        if (isBlank(params.get(5))) {
            // The holderorgec argument follows the same three rules, with $HOLDERORGEC as the
            // keyword used for a blank value.
            params.set(5, new StringExpr(walkSpecialExpress(ctx, "$HOLDERORGEC", line)));
        } else if (params.get(5) instanceof Expression) {
            if (params.get(5) instanceof StringExpr) {
                params.set(5, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(5)), line)));
            } else {
                params.set(5, walkExpress(ctx, (Expression) params.get(5), line));
            }
        }

        // begin，开始日期
        String begin = handelParam(params.get(6));
        // Keywords match case-insensitively, and any other non-blank text, such as a literal date,
        // is kept as given. If the period lookup returns null, the PeriodBegin keyword itself
        // stays in the parameter.
        if (!isBlank(begin)) {
            // 关键字值需要特殊处理
            if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
                // 使用期间的开始日期
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(6, new StringExpr(PeriodUtils.formatDate(startAndEndDate[0])));
                }
            } else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {
                // 按照体系的起始期间计算年初日期
                DynamicObject model = getModel(ctx.getModelId());
                int beginPeriod = model.getInt("beginperiod");
                String year = ctx.getFyNum().replace("FY", "");
                String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
                // Example: fiscal year number FY2024 with a model begin period of 7 gives
                // "2024-07-01"; a begin period of 10 gives "2024-10-01" with no padding.
                String startdate = year.concat("-").concat(month).concat("-01");
                params.set(6, new StringExpr(startdate));
            } else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
                // 不传时间，取全部年度的数据
                params.set(6, new StringExpr(""));
            }
        }
        // end，截止日期
        String end = handelParam(params.get(7));
        // The end argument recognises only PeriodEnd and None; BeginYear or any other text is left
        // unchanged.
        if (!isBlank(end)) {
            // 关键字值需要特殊处理
            if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
                // 使用期间的截止日期
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(7, new StringExpr(PeriodUtils.formatDate(startAndEndDate[1])));
                }
            } else if (InvDateType.None.name().equalsIgnoreCase(end)) {
                // 不传时间，取全部年度的数据
                params.set(7, new StringExpr(""));
            }
        }

        return expr;
    }

    @Override
    public String getName() {
        return "GETINVACT";
    }
}

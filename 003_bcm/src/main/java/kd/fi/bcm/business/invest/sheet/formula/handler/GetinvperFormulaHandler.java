/*
 * Expands a GETINVPER call by filling in empty relation type and organisation arguments from the
 * current line and context. Date keywords in the last two arguments are turned into concrete date
 * strings. Each result is written with set into the FunctionExpr's parameter list, and the same
 * expression object is returned. Organisation arguments are resolved through walkSpecialExpress or
 * walkExpress with the current line. Dates depend on a period lookup and a model record, both
 * cached per thread by the two protected helpers, which GetinvactFormulaHandler reuses.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
 * 期间指标公式
 */
public class GetinvperFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // GETINVPER(catalog, relationtype, formNumber, holderorg, investorg, begin, end)
        List<Object> params = ((FunctionExpr) expr).getParameters();

        // Any other count, including a null list, yields a StringExpr holding a localized error
        // text instead of the call, so no parameter is touched.
        if (null == params || params.size() != 7) {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }

        // 参数1-3
        if (isBlank(params.get(0))) {
            // 未指定catalog，返回全部关系
        }

        // An empty relation type is taken from the line when the line's catalog is the change-type
        // code; otherwise it is set to the InvChangeType.None name.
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
            // A blank argument becomes what walkSpecialExpress returns for the matching $ keyword.
            // A StringExpr is resolved as text through walkSpecialExpress, any other Expression is
            // walked with walkExpress, and a non-blank value that is not an Expression stays as it
            // is.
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

        // begin，开始日期
        String begin = handelParam(params.get(5));
        // Keywords are compared case-insensitively, and other non-blank text such as a literal
        // date is left alone. A null period lookup leaves the keyword in place, and None turns the
        // parameter into an empty string.
        if (!isBlank(begin)) {
            // 关键字值需要特殊处理
            if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
                // 使用期间的开始日期
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(5, new StringExpr(PeriodUtils.formatDate(startAndEndDate[0])));
                }
            } else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {
                // 按照体系的起始期间计算年初日期
                DynamicObject model = getModel(ctx.getModelId());
                int beginPeriod = model.getInt("beginperiod");
                String year = ctx.getFyNum().replace("FY", "");
                String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
                // Example: FY2023 with a model begin period of 4 gives "2023-04-01"; a begin
                // period of 11 gives "2023-11-01".
                String startdate = year.concat("-").concat(month).concat("-01");
                params.set(5, new StringExpr(startdate));
            } else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
                // 不传时间，取全部年度的数据
                params.set(5, new StringExpr(""));
            }
        }
        // end，截止日期
        String end = handelParam(params.get(6));
        // The end argument handles only PeriodEnd and None; BeginYear or any other value is kept
        // unchanged.
        if (!isBlank(end)) {
            // 关键字值需要特殊处理
            if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
                // 使用期间的截止日期
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(6, new StringExpr(PeriodUtils.formatDate(startAndEndDate[1])));
                }
            } else if (InvDateType.None.name().equalsIgnoreCase(end)) {
                // 不传时间，取全部年度的数据
                params.set(6, new StringExpr(""));
            }
        }

        return expr;
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }

    /**
     * Cached in ThreadCache under a key built from the three ids, so repeated requests in one
     * thread for the same period share a single calculation. Element 0 is used as the start date
     * and element 1 as the end date.
     */
    protected Date[] getStartAndEndDate(long modelId, long fyId, long periodId) {
        return ThreadCache.get("StartAndEndDate" + modelId + fyId + periodId,
                () -> PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId));
    }

    /**
     * Loads the bcm_model record once per thread per model id; dealFormula reads its beginperiod
     * field.
     */
    protected DynamicObject getModel(long modelId) {
        return ThreadCache.get("model" + modelId,
                () -> BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
    }
}

/*
 * Evaluates a two-parameter period formula: the first parameter chooses the report's period
 * ("rpt") or the cell's period ("cell"), and the second chooses "number" or "name". The report
 * branch reads the period number from the context, while the cell branch takes the month from the
 * formula. The report period name is looked up once and cached in the `periodName` context
 * property, so later formulas sharing the context reuse it.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;

// 按报表或单元格的期间取期间编码或名称
public class PeriodCalculate extends ExcelFormulaCalculate {
    private static final String RPT = "rpt";
    private static final String CELL = "cell";

    private static final String NUMBER = "number";
    private static final String NAME = "name";

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();

        if (pl.size() != 2) {
            f.setException(new InvalidParamException(
                String.format(ResManager.loadKDString("period函数只能有2个参数，但当前设置了%s个。", "PeriodCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }

        // 获取处理类型
        // 获取显示类型
        String type = SpecialCalLogic.getParam(f, "", 0);
        String show = SpecialCalLogic.getParam(f, "", 1);

        // A type other than rpt or cell, in any letter case, sets neither a value nor an
        // exception.
        if (RPT.equalsIgnoreCase(type)) {
            // 如果是名称，上下文取名称
            if (NAME.equals(show)) {
                // The cached name is reused when present. Otherwise it is resolved from the
                // formula's report month and stored for the next formula.
                String periodName = (String)_ctx.getProperty("periodName");
                if (StringUtils.isEmpty(periodName)) {
                    String rptMonth = ((PeriodFormula) f).getRptMonth();
                    periodName = MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), rptMonth).getName();
                    f.setValue(periodName);
                    _ctx.setProperty("periodName", periodName);
                } else {
                    f.setValue(periodName);
                }

            } else if (NUMBER.equalsIgnoreCase(show)) {
                f.setValue(_ctx.getPeriod());
            } else {
                f.setException(new InvalidParamException(String.format(
                    ResManager.loadKDString("period函数只能显示number或者name。", "PeriodCalculate_1", "fi-bcm-business", new Object[0]))));
            }

        } else if (CELL.equalsIgnoreCase(type)) {
            String cellMonth = ((PeriodFormula) f).getCellMonth();
            
            // "name" must match exactly, while "number" ignores case. So "Name" falls through to
            // the error branch.
            if (NAME.equals(show)) {
                String periodName = MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), cellMonth).getName();
                f.setValue(periodName);
            } else if (NUMBER.equalsIgnoreCase(show)) {
                 f.setValue(cellMonth);
            } else {
                f.setException(new InvalidParamException(String.format(
                    ResManager.loadKDString("period函数只能显示number或者name。", "PeriodCalculate_1", "fi-bcm-business", new Object[0]))));
            }
        }

    }

}

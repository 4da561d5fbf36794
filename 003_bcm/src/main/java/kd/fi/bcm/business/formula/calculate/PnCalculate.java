/*
 * Computes, for each period-count formula, the number of whole months from a start year and period
 * to an end year and period. Each year and period parameter is resolved to a member node, either
 * from the context's current year or period, the default first month, or a "model@dim" reference
 * into a map held in a context property. Each period node's `expmonth` property is combined with
 * its year into the first day of that month, and the months between the two dates are written back
 * with fillBack. A missing member or any exception yields 0.
 */
package kd.fi.bcm.business.formula.calculate;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PnCalculate extends AbstractCalculate<PnFormula> {
    /**
     * The period number that the "startPeriod" keyword resolves to.
     */
    public static final String DEFAULT_START_PERIOD = "M_M01";

    @Override
    protected void execCalculate(List<PnFormula> formulas) {
        formulas.forEach(formula -> {
            long result = 0;
            try {
                ParamList paramList = formula.getParamList();

                // Parameter order: 0 is the start year, 1 the start period, 2 the end year and 3
                // the end period.
                IDNumberTreeNode startYear = getYearNode(paramList.get(0));
                IDNumberTreeNode endYear = getYearNode(paramList.get(2));
                IDNumberTreeNode startPeriod = getPeriodNode(paramList.get(1));
                IDNumberTreeNode endPeriod = getPeriodNode(paramList.get(3));

                if (startYear != IDNumberTreeNode.NotFoundTreeNode && endYear != IDNumberTreeNode.NotFoundTreeNode
                    && startPeriod != IDNumberTreeNode.NotFoundTreeNode
                    && endPeriod != IDNumberTreeNode.NotFoundTreeNode) {
                    // Example: FY2022 with expmonth 11 gives 2022-11-01, and FY2023 with expmonth
                    // 2 gives 2023-02-01, so the result is 3. An end date before the start date
                    // gives a negative count.
                    result = ChronoUnit.MONTHS.between(getTemporalTime(startYear, startPeriod),
                        getTemporalTime(endYear, endPeriod));
                }
            } catch (Exception e) {
                // Failures such as a missing context map or a non-numeric `expmonth` are logged,
                // and the result stays 0.
                log.error("期数公式计算异常，参数：" + formula.getParamList(), e);
            }
            formula.fillBack(result);
        });
    }

    private Temporal getTemporalTime(IDNumberTreeNode yearNode, IDNumberTreeNode periodNode) {
        // The first two characters of the year number are dropped. For example, "FY2023" with
        // expmonth 7 becomes "2023-07-01".
        return LocalDate.parse(String.format("%s-%02d-01", yearNode.getNumber().substring("FY".length()),
            Integer.parseInt(periodNode.getProperty("expmonth").toString())));
    }

    private IDNumberTreeNode getYearNode(ParamItem paramItem) {
        if (paramItem == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String param = paramItem.toString();
        // Both keywords resolve to the context's current year.
        if ("currentYear".equals(param) || "startYear".equals(param)) {
            return MemberReader.findFyMemberById(_ctx.getCubeNumber(), _ctx.getYearId());
        } else if (param.contains("@")) {
            String[] split = param.split("@");
            String model = split[0];
            String dim = split[1];
            Map<String, Object> syIntrRow = (Map<String, Object>)_ctx.getProperty(model);
            Object syStr = syIntrRow.getOrDefault(dim, "");
            if (syStr != null) {
                return MemberReader.findFyMemberByNum(_ctx.getCubeNumber(), syStr.toString());
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    private IDNumberTreeNode getPeriodNode(ParamItem paramItem) {
        if (paramItem == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String param = paramItem.toString();
        if ("currentPeriod".equals(param)) {
            return MemberReader.findPeriodMemberById(_ctx.getCubeNumber(), _ctx.getPeriodId());
        } else if ("startPeriod".equals(param)) {
            return MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), DEFAULT_START_PERIOD);
        } else if (param.contains("@")) {
            String[] split = param.split("@");
            String model = split[0];
            String dim = split[1];
            Map<String, Object> syIntrRow = (Map<String, Object>)_ctx.getProperty(model);
            Object syStr = syIntrRow.getOrDefault(dim, "");
            if (syStr != null) {
                return MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), syStr.toString());
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;

    }

    @Override
    protected void initFormula() {
    }

}

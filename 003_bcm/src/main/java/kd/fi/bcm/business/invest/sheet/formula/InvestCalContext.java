/*
 * Calculation context for investment sheet formulas: forwards cube, org, year, period, scenario
 * and currency to CalContext and reports isFromInvest as true.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class InvestCalContext extends CalContext {

    public InvestCalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {

        super(cubeNumber, org, year, period, scenario, currency);
    }
    @Override
    public boolean isFromInvest() {
        return true;
    }
}

/*
 * Names the IFERROR function and marks it via isExcelSupport. Its first parameter accepts an
 * expression, and every other index is left to the base class.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class IFERRORFormula extends NormalFormula {

    @Override
    public String getName() {
        return "IFERROR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        if(index == 0){
            return true;
        }
        return super.iSParamCanAccExp(index);
    }

}

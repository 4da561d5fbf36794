/*
 * Loads the registered formula list once and builds a new FormulaCheckModel for each check, so no
 * result state is carried from one formula to the next.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.List;

import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * 公式检测
 */
public class FormulaChecker {
    
    private List<String> formulaList;

    public FormulaChecker(){
        
        formulaList = FormulaRegister.getRegistFormula();
        
    }
    public boolean checkFormulaExits(String formula){
        
        return new FormulaCheckModel(this.formulaList).isPass(formula);
        
    }
    
    public boolean checkIsOnlyExcel(String formula) {
        
        return new FormulaCheckModel(this.formulaList).isOnlyExcel(formula);
    }

}

/*
 * Rounds the result of the first parameter's expression to the number of decimal places given by
 * the second, using HALF_UP. Exactly two parameters are required. A null first parameter yields
 * zero, and empty text or a non-integer scale is stored as an error. The expression is evaluated
 * by the context's calculate engine, and only numeric results are rescaled.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class ROUNDCalculate extends ExcelFormulaCalculate  {
    @Override
    protected void calculateFormula(IFormula f) {

        ParamList pl =  f.getParamList();
        if(pl.size() !=2){
            f.setException(new InvalidParamException(
                            String.format(
                                    ResManager.loadKDString("round函数需要2个参数，但当前设置仅提供了%d个","ROUNDCalculate_0", "fi-bcm-business", new Object[0]),
                                    pl.size()
                            )
            ));
            return;
        }
        Object param = pl.get(0).getParam();
        if (null == param) {
            f.setValue(BigDecimal.ZERO);
            return;
        }
        if (StringUtils.isEmpty(param.toString())) {
            f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第1个参数不能为空。","ROUNDCalculate_2", "fi-bcm-business", new Object[0])));
            return;
        }
        int scale = 0;
        try{
            // The scale may be negative; for example, 125 at scale -1 gives 1.3E+2, and 2.345 at
            // scale 2 gives 2.35.
            scale = Integer.parseInt(pl.get(1).getParam().toString());
        }catch (Exception e){
            f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第2个参数必须是整数。","ROUNDCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }

        // Every occurrence of the text "NULL" is replaced with "0" before evaluation, so empty
        // references count as zero in the arithmetic.
        Object v = _ctx.getCalculateService().getCalculateEngine().calculate(param.toString().replace("NULL","0"));

        // When the engine returns null, no value is set on the formula. Non-numeric results are
        // passed through unchanged.
        if (v != null) {
            if (v instanceof BigDecimal) {
                f.setValue(((BigDecimal) v).setScale(scale,BigDecimal.ROUND_HALF_UP));
            } else if (v instanceof Number) {
                f.setValue(new BigDecimal(v.toString()).setScale(scale,BigDecimal.ROUND_HALF_UP));
            } else {
                f.setValue(v);
            }
        }
    }
}

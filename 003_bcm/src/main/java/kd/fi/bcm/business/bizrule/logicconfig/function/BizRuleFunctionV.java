/*
 * Turns a semicolon-separated formula into the argument list used inside runs(...).
 * generateFunctionScript joins the parts with a comma, a newline and two spaces, then
 * checkBracketed compares parenthesis counts and throws KDBizException when they differ. toString
 * returns the raw expression, which BizRuleFunctionRuns uses to test for an empty formula.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计算公式函数
 **/
public class BizRuleFunctionV implements BizRuleFunction {

    private String expression;
    private String jsExpression;
    public static final Log LOG =LogFactory.getLog(BizRuleFunctionV.class);
    public BizRuleFunctionV(String expression,String jsExpression) {
        this.expression = expression;
        this.jsExpression=jsExpression;
    }

    @Override
    public String toString() {
        return expression;
    }

    @Override
    public String generateFunctionScript() {
        //按分号分隔
        String[] formulaStrs  = jsExpression.split(";");
        //行尾补充逗号换行
        StringBuilder sb =new StringBuilder();
        String suffix = ","+System.lineSeparator()+"  ";
        for(int i=0;i<formulaStrs.length;i++){
            String formulaStr = formulaStrs[i];
            sb.append(formulaStr);
            if(i<formulaStrs.length-1)
                sb.append(suffix);
        }
        //括号校验
        checkBracketed(sb.toString());
        return sb.toString();
    }

  /**
   * Removing '(' or ')' and comparing lengths compares the counts of the two characters. For
   * "f((x)", the text without '(' has 3 characters and the text without ')' has 4, so the second
   * check throws. Only counts are compared, not their order.
   */
  private void checkBracketed(String jsformula) {
        //验证括号是否匹配
        String whitOutLeft = jsformula.replace("(", "");
        String whitoutRight = jsformula.replace(")", "");
        if(whitOutLeft.length() > whitoutRight.length()){
            throw  new KDBizException(ResManager.loadKDString("缺少)与之匹配的符号(。","BizRuleFunctionV_4","fi-bcm-business"));
        }
        if(whitOutLeft.length() < whitoutRight.length()){
            throw  new KDBizException(ResManager.loadKDString("缺少(与之匹配的符号)。","BizRuleFunctionV_3","fi-bcm-business"));
        }
    }
}

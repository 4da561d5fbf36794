/*
 * Produces one script statement; an implementation may also supply a format template for it.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

/**
 * 表达式函数接口
 **/
public interface BizRuleFunction {

    default String getFunctionTemplate(){
        return "";
    }

    String generateFunctionScript();
}

/*
 * Marks a type that renders itself as script text; the default renders an empty string.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

/**
 * 表达式接口
 **/
public interface JsExpression {

   default String generateJsScript(){
       return "";
   }
}

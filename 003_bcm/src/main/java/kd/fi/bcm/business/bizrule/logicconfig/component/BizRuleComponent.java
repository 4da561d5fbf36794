/*
 * Contract for rule parts that render themselves as script text; validity defaults to passing.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * 业务规则--组件
 */
public interface BizRuleComponent {
    /**
     * 组件转换为js脚本
     */
    String generateJsScript();

    /**
     * 验证
     */
    default boolean valid() {
        return true;
    }
}

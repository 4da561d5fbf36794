/*
 * Runtime field annotation on an organization field whose boolean value concerns whether that node
 * is a leaf.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 组织节点是否是叶子节点字段标记
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OrgIsLeaf {

    boolean value();
}

/*
 * Marks methods and types with an optional description; class retention keeps the mark in class
 * files but hides it from runtime reflection.
 */
package kd.fi.bcm.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface SDKMark {
    String description() default "";
}

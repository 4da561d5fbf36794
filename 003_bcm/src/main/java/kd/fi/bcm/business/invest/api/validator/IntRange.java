/*
 * Runtime-retained annotation on fields that declares an allowed integer range for validation code
 * to read by reflection.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 整数字段取值范围校验标记，min 与 max 均包含
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IntRange {

    // Neither element has a default value, so every use must give both min and max.
    int min();

    int max();
}

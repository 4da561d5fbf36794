/*
 * Field annotation, kept at runtime for reflection, listing the integer values an enum-coded field
 * may take.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 表明该枚举的数字范围，缺省必选
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumRange {
    int[] value();
}

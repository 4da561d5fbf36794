/*
 * Runtime field annotation marking a dimension member field for permission checking, qualified by
 * a MemberCheckEnum value that reflection can read.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;

/**
 * 维度成员权限检验标记
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MemberPerm {

    MemberCheckEnum value();
}

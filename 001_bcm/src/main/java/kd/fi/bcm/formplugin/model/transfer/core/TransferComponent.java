/*
 * Retained at run time, so a component class can be read for its entity number by reflection; a
 * component counts as optional unless it sets isOptional to false.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a transfer component and names the main entity it handles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferComponent {
    String entityNumber();

    boolean isOptional() default true;
}

package com.cytavan.powerup.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is saved and restored with the instance state.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SaveInstanceState {
    /**
     * Determines which Bundle 'put' method should be used for the field.
     */
    Class<?> bundleType() default Object.class;
}

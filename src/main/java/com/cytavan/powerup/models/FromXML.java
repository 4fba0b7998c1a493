package com.cytavan.powerup.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be bound to XML content.
 */
@SuppressWarnings("WeakerAccess")
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FromXML {
    /**
     * Identifier of the tag to be bound.
     * */
    int value();

    /**
     * RUNTIME retention keeps this annotation readable through reflection; root is false unless
     * set.
     */
    boolean root() default false;
}

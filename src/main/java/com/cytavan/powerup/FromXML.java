/*
 * Runtime field annotation giving a resource ID and whether the field is the root view.
 */
package com.cytavan.powerup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FromXML
{
	int value();
	boolean root() default false;
}

package com.cytavan.powerup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a field whose value is saved to and restored from the instance state bundle.
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SaveInstanceState {

	// The type used when storing the value in the bundle.
	public Class<?> bundleType() default Object.class;
}

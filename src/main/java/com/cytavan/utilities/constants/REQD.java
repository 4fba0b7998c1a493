package com.cytavan.utilities.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant field whose value must come from the resource arrays; populateFromXML checks
 * that the arrays hold exactly the marked fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface REQD {
}

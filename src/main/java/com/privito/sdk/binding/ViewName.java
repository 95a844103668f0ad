/*
 * Kept at runtime so it can be read by reflection, and allowed on fields only.
 */
package com.privito.sdk.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the view of this name in a layout built by JsonViewInflater.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewName {
    String value();
}

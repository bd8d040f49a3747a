package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an id key field. Several marked fields make a composite key; a single field marked
 * generated receives the id the server assigns on store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {

    /**
     * false: the caller supplies the key's value.
     */
    boolean generated() default false;
}

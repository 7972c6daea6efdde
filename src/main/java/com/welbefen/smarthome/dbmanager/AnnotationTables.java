package com.welbefen.smarthome.dbmanager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a database table.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public
@interface AnnotationTables {
    /**
     * The table's name.
     *
     * @return
     */
    public String name() default "";

    public boolean isCallSelfPrimary() default false;
}

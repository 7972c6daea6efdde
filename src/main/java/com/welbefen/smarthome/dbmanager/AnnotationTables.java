package com.welbefen.smarthome.dbmanager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解表的属性
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public
@interface AnnotationTables {
    /**
     * 对应的表
     *
     * @return
     */
    public String name() default "";

    public boolean isCallSelfPrimary() default false;
}

package com.welbefen.smarthome.dbmanager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解字段的属性
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public
@interface AnnotationColumns {
    /**
     * 字段在数据库中的字段
     *
     * @return
     */
    public String name() default "";

    /**
     * 字段类型
     *
     * @return
     */
    public String type() default "";

    /**
     * 是否有空值
     *
     * @return
     */
    public boolean notNull() default false;
    public boolean isPrimaryKey() default false;
    /**
     * enumType defaults to FieldTypeEnum.NOTNULL whatever notNull says, so set both explicitly
     * when they must agree.
     */
    public FieldTypeEnum enumType() default FieldTypeEnum.NOTNULL;
}

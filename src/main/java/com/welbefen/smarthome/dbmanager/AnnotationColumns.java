package com.welbefen.smarthome.dbmanager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a table column.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public
@interface AnnotationColumns {
    /**
     * The column's name in the database.
     *
     * @return
     */
    public String name() default "";

    /**
     * The column's type.
     *
     * @return
     */
    public String type() default "";

    /**
     * Whether the column is NOT NULL.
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

package com.ixnora.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at run time so the column can be read by reflection, and allowed only on fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {

    /**
     * @return the name of the table column backing the annotated field
     */
    public String name();

    /**
     * @return true for the primary key column, which is never written on insert or update
     */
    public boolean primaryKey() default false;

    /**
     * @return true for a column that the database fills with its DEFAULT, so it is never written
     */
    public boolean timestamp() default false;
}

/*
 * Stand-in for LitePal (org.litepal, not served here): a small ORM over SQLite with only the calls
 * the app makes. This annotation sets a mapped field's column constraints.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean unique() default false;

    String defaultValue() default "";

    boolean nullable() default true;

    boolean ignore() default false;
}

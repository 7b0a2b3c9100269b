package ru.selreria.odgassist.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column settings for a bean field shown in an AutoTranslateGrid: header caption, visibility and
 * position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GridNameProperty {

    String caption() default "";

    boolean show() default true;

    int order() default 0;
}

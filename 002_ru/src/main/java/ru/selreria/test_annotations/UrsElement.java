package ru.selreria.test_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or member that fulfils a user requirement, with its description.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface UrsElement {
    // Text of the requirement this element fulfils.
    String description();

    // Kept at run time, so both values can be read by reflection.
    UrsType ursType();
}

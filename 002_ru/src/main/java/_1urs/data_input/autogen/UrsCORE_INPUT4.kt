/*
 * Carries the requirement "CORE.INPUT4" as defaults: data may be corrected, and the time, reason
 * and author of each correction are registered.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

@Target(AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER)
/**
 * The values stay in the class file and are readable by reflection at runtime.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_INPUT4(
        val name: String = "Регистрация правок",
        val description: String = "Данные можно исправить, при этом системой регистрируется время исправления, причина и автор исправления",
        val code: String = "CORE.INPUT4",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

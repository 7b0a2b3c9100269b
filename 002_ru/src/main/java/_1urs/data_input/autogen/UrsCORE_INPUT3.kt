/*
 * Tags code with the requirement "CORE.INPUT3", whose default description asks that each parameter
 * record who entered its data and when.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Property getters and setters can be marked separately, so one property's accessors may carry
 * different annotations.
 */
@Target(AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_INPUT3(
        val name: String = "Регистрация ввода данных",
        val description: String = "Для каждого параметра регистрируется исполнитель и время ввода данных",
        val code: String = "CORE.INPUT3",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

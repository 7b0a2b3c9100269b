/*
 * Marks code with the requirement "CORE.INPUT5", describing by default how a performer with
 * subordinates may delegate data entry to one of them.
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
 * The values are kept at runtime. ursType is an array, so a use site may pass several UrsType
 * values or an empty one.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_INPUT5(
        val name: String = "Делегирование задачи",
        val description: String = "При наличии у исполнителя подчиненных, он может делегировать заполнение данных подчиненному",
        val code: String = "CORE.INPUT5",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

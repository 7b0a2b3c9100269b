/*
 * Declares the annotation for requirement CORE.ADM2, under which a user with the right role can
 * list processes and filter them by dates, process template and batch number.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Getters and setters can be marked on their own, apart from their property.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * The values stay visible at run time, so an element marked without arguments reports the
 * defaults.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_ADM2 (
    val name: String = "Отображение списка процессов",
    val description : String = "Пользователь с соответствующей ролью может отображать список процессов и фильтровать его по датам, шаблону процесса и номеру серии",
    val code: String = "CORE.ADM2",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

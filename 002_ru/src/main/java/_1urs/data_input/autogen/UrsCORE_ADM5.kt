/*
 * Declares the annotation for requirement CORE.ADM5, under which a user with the right role can
 * view a process's active tasks together with the performers assigned to them.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * The targets match those of the other CORE annotations.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Every argument has a default, so a bare use of the annotation records the full requirement text.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_ADM5 (
    val name: String = "Активные исполнители",
    val description : String = "Пользователь с соответствующей ролью может просматривать активные задачи процесса с назначенными исполнителями по этой задаче.",
    val code: String = "CORE.ADM5",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

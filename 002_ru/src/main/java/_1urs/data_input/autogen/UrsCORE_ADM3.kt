/*
 * Declares the annotation for requirement CORE.ADM3, under which a user with the right role
 * assigns task performers by hand, choosing them from a list. The code value ties the annotation
 * to that requirement.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * The annotation can be placed on classes, files, functions and property accessors, but not
 * directly on properties or parameters.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Runtime retention lets reflection read the values.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_ADM3 (
    val name: String = "Ручное назначение исполнителей",
    val description : String = "Пользователь с соответствующей ролью может, назначать исполнителей на задачу вручную выбирая из списка",
    val code: String = "CORE.ADM3",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

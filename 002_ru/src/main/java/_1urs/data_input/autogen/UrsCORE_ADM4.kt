/*
 * Declares the annotation for requirement CORE.ADM4, under which a user with the right role can
 * see a process's state on its business diagram. The defaults carry the name, description, code
 * and types.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Only these five kinds of element accept the annotation.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * It is kept at run time so reflection can read it.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_ADM4 (
    val name: String = "Состояние процесса",
    val description : String = "Пользователь с соответствующей ролью может видеть состояние процесса по бизнес схеме",
    val code: String = "CORE.ADM4",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

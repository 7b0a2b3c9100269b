/*
 * Tags code with the superuser requirement, a user who may configure the system but not change
 * elements already in use. Each use carries its name, description, the code "CORE.LEVEL3" and the
 * UI and DATA tags unless overridden.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * A property itself cannot take this annotation; only its getter or setter can.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Kept at runtime so that reflection can read these argument values.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_LEVEL3(
    val name: String     = "Суперпользователь",
    val description: String = """У пользователя могут присутствовать элементы связанные с настройкой системы, при наличии соответствующих дополнительных ролей. Пользователь не может менять настройки уже использованных элементов системы.""",
    val code: String     = "CORE.LEVEL3",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

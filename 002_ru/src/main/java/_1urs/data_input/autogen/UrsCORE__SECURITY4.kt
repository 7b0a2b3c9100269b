/*
 * Tags code with the restricted-access requirement, whose description asks that unauthorized users
 * be kept out and that access to the operating platform not grant access to the system, and which
 * records the code CORE.SECURITY4.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * This target set is identical in each sibling requirement annotation, so all of them can be
 * placed on the same kinds of elements.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Because values survive to run time, a reflective reader can group annotated code by its code
 * string, here CORE.SECURITY4.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY4(
    val name: String = """Ограниченный доступ""",
    val description: String = """Должен быть ограничен доступ не авторизованным пользователям. Пользователи, получившие доступ к операционной платформе, не должны автоматически получать доступ к системе.Пароль должен быть известен только пользователю. """,
    val code: String = """CORE.SECURITY4""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

/*
 * Attaches the authority-check requirement to code, describing limits on changing user roles and
 * the logging of duty changes in an audit trail, with the code CORE.SECURITY5 and two requirement
 * kinds.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * File-level use takes the file use-site prefix, and accessor targets need the get or set prefix
 * on a property.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Runtime retention is what lets reflection return this instance with its name, description, code
 * and ursType values.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY5(
    val name: String = """Проверка полномочий""",
    val description: String = """Система должна ограничивать изменение ролей пользователей, которые используются. Любые изменения в обязанностях пользователя должны быть зарегистрированы в аудиторском следе.""",
    val code: String = """CORE.SECURITY5""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

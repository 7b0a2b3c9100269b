/*
 * Tags code with the code-uniqueness requirement, describing unique usernames and mail addresses
 * so no two people share a username and password combination, under the code CORE.SECURITY8.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Functions and property accessors can both be tagged, so checks covering this rule may sit on a
 * method or a property.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Overriding any parameter at a use site replaces only that value; the rest keep these defaults,
 * for example code stays CORE.SECURITY8.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY8(
    val name: String = """Уникальность кодов""",
    val description: String = """В системе должны быть уникальные имена пользователя и электронные адреса почты, чтобы два человека не имели одинаковой комбинации имени пользователя и пароля Каждый пользователь должен быть единственным, кто знает комбинацию имени пользователя и пароля.""",
    val code: String = """CORE.SECURITY8""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

/*
 * Marks code as covering the personal-account requirement, which says each employee works under
 * their own login and password, recording CORE.SECURITY9 and the UI and DATA kinds.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * The Kotlin target list admits five kinds of elements, each shared with the sibling annotations.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Runtime retention makes these constants, including the two-entry ursType default, available to
 * reflective readers.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY9(
    val name: String = """Учетная запись""",
    val description: String = """Каждый сотрудник должен работать с системой под своей учетной записью (логин + пароль).""",
    val code: String = """CORE.SECURITY9""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

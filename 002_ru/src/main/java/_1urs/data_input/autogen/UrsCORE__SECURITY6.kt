/*
 * Associates annotated code with the record-verifiability requirement, which asks for exact,
 * complete printed and electronic copies of records fit for a regulator to inspect, under the code
 * CORE.SECURITY6.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Any element outside these five Kotlin targets, such as a constructor parameter or backing field,
 * cannot carry this annotation.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * The Java target list, TYPE and METHOD, is narrower than the Kotlin list, which also covers files
 * and accessors.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY6(
    val name: String = """Проверяемость записей""",
    val description: String = """Система должна позволять создавать точные и полные копии электронных записей в подходящем для проверки, просмотра и копирования регуляторным агентством, в печатном, и в электронном формате """,
    val code: String = """CORE.SECURITY6""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

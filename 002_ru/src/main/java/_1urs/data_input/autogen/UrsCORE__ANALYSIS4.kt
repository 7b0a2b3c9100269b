/*
 * Tags code with the requirement to build a Shewhart control chart from analysis results. Its
 * default code is "CORE.ANALYSIS4", with the UI and DATA tags.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Kept in the compiled class and readable at runtime.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS4(
    val name: String     = "Карта Шухарта",
    val description: String = """Необходимо предусмотреть построение карты Шухарта по результатам анализа""",
    val code: String     = "CORE.ANALYSIS4",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

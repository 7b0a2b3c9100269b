/*
 * Tags code with the trend-analysis requirement. Each use reports the code "CORE.ANALYSIS5" and
 * both type tags unless the caller passes other values.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Targets cover whole files down to single property accessors.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Runtime retention makes these values readable by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS5(
    val name: String     = "Анализ трендов",
    val description: String = """Необходимо предусмотреть возможность проведения анализа трендов в системе""",
    val code: String     = "CORE.ANALYSIS5",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

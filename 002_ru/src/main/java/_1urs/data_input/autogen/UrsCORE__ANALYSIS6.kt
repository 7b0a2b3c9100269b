/*
 * Tags code with the requirement to find special structures in a time series. Its defaults give
 * the code "CORE.ANALYSIS6" and the UI plus DATA tags.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * It cannot annotate a property directly; use its getter or setter instead.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * The annotation is available to reflection at runtime.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS6(
    val name: String     = "Особые структуры",
    val description: String = """Необходимо предусмотреть нахождение особых структур на временном ряду""",
    val code: String     = "CORE.ANALYSIS6",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

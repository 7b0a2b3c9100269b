/*
 * Tags code with the requirement that printouts about a batch release show changes to the source
 * data. Its defaults give the code "CORE.ATTRIBUTABLE1" with the UI and DATA tags.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Allowed on classes, files, functions and property accessors.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Runtime retention lets reflection collect it.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ATTRIBUTABLE1(
    val name: String     = "Изменения в распечатках",
    val description: String = """При выводе информации, связанной с выпуском серии, необходимо отображать изменения в исходных данных""",
    val code: String     = "CORE.ATTRIBUTABLE1",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

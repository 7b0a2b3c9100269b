/*
 * Tags code with requirement CORE.BLOCKS8, which asks that the order of process elements be
 * configurable in a formal language such as BPMN. ursType defaults to a two-entry array of UI and
 * DATA.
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
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_BLOCKS8(
    val name: String = "Логика процесса",
    val description: String = "Логика следования элементов процесса должна быть настраиваемой и настраиваться формализованным языком, например BPMN",
    val code: String = "CORE.BLOCKS8",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

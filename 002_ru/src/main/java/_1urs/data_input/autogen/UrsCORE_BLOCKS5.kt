/*
 * Tags code with requirement CORE.BLOCKS5, which covers resources configured for a block. ursType
 * defaults to both UI and DATA, and any usage may pass its own values for any member.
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
annotation class UrsCORE_BLOCKS5(
    val name: String = "Наличие ресурсов",
    val description: String = "Для блока могут быть настроены ресурсы обязательные к списанию или использованию в ",
    val code: String = "CORE.BLOCKS5",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

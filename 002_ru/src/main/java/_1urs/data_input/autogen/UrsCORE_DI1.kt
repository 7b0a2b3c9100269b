/*
 * Tags code with requirement CORE.DI1, on validating the system for reliable and consistent
 * intended operation. Its code lies outside the CORE.BLOCKS series, so filtering by code prefix
 * separates it from them.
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
annotation class UrsCORE_DI1(
    val name: String = "Валидация",
    val description: String = "Система должна быть валидирована для обеспечения достоверности, надежности и последовательного предполагаемого функционирования",
    val code: String = "CORE.DI1",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

/*
 * Tags code with requirement CORE.BLOCKS4, which is about marking parameters as mandatory or
 * optional. The code value mirrors the class name, with the underscore turned into a dot.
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
 * Runtime retention lets reflection read name, code and ursType from each tagged element.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_BLOCKS4(
    val name: String = "Опциональность параметра",
    val description: String = "Для параметров устанавливается флаг обязательный или опциональный",
    val code: String = "CORE.BLOCKS4",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

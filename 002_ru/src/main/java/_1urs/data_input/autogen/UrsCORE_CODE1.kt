/*
 * Tags code with requirement CORE.CODE1, on plugins that configure coding for any process. It has
 * the same targets, retention and ursType defaults as the CORE.BLOCKS annotations.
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
 * Kept at run time, so reflection on a tagged element returns these values.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_CODE1(
    val name: String = "Кодирование процессов",
    val description: String = "Система поддерживает написание плагинов позволяющая гибко настраивать кодирование для любого процесса",
    val code: String = "CORE.CODE1",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

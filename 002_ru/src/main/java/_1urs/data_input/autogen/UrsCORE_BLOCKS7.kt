/*
 * Tags code with requirement CORE.BLOCKS7: blocks combine into a process template that also
 * defines how they interact. The four members are read-only vals with compile-time constant
 * defaults.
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
 * Kotlin or Java reflection can read these values at run time because of this retention.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_BLOCKS7(
    val name: String = "Шаблон процесса",
    val description: String = "Блоки должны объединяться в шаблон процесса, который определяет информацию, необходимую для выполнения в рамках реализации процесса. Должны быть определены типы взаимодействия между блоками.",
    val code: String = "CORE.BLOCKS7",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

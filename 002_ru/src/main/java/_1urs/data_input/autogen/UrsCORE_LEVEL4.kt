/*
 * Tags code with the privileged superuser requirement: the superuser rights plus changing elements
 * already in use. Defaults supply the code "CORE.LEVEL4" and both UI and DATA tags.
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
 * Runtime retention lets the tag be found by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_LEVEL4(
    val name: String     = "Привилегированный суперпользователь",
    val description: String = """Аналогично суперпользователю, с возможностью вносить изменения в уже использованные элементы системы""",
    val code: String     = "CORE.LEVEL4",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

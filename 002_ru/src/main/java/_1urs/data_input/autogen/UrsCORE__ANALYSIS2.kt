/*
 * Tags code with the requirement that new analytics modules can be configured. Its defaults give
 * the code "CORE.ANALYSIS2" and the UI and DATA type tags.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Same targets as the other requirement tags, so any of them can sit together on one function.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Values stay visible at runtime through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS2(
    val name: String     = "Модули аналитики",
    val description: String = """Система должна позволять настраивать новые аналитические модули""",
    val code: String     = "CORE.ANALYSIS2",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

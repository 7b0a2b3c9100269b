/*
 * Tags code with the requirement for configuring data groups that build time series. The default
 * code "CORE.ANALYSIS1" is a literal, so renaming the class leaves it unchanged.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Usable on classes, files, functions and property accessors, but not on parameters or fields.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Runtime retention keeps the values readable by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS1(
    val name: String     = "Настройка групп данных",
    val description: String = """В системе можно настраивать группы данных для формирования временных рядов""",
    val code: String     = "CORE.ANALYSIS1",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

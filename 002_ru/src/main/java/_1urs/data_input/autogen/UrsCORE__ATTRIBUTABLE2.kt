/*
 * Tags code with the requirement for regular review of the audit trail. The default code is
 * "CORE.ATTRIBUTABLE2"; the description default ends with a space, so an exact string match must
 * include it.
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
 * Readable at runtime by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ATTRIBUTABLE2(
    val name: String     = "Обзор контрольного следа",
    val description: String = """Необходимо регулярно производить обзор контрольного следа. """,
    val code: String     = "CORE.ATTRIBUTABLE2",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

/*
 * Tags code with the requirement to filter time series by date. Callers may override any default,
 * for example passing only UrsType.DATA in ursType.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * On a property, put it on the getter or setter with the get: or set: prefix.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Retained at runtime so reflection can see the annotation.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE__ANALYSIS3(
    val name: String     = "Фильтрация по датам",
    val description: String = """Должна быть предусмотрена возможность фильтрации временных рядов по датам""",
    val code: String     = "CORE.ANALYSIS3",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
)

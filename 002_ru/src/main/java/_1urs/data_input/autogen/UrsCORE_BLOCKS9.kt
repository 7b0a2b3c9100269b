/*
 * Tags code with requirement CORE.BLOCKS9, on configurable assignment of users to tasks by
 * creation or by role. No argument is required, so overriding only code or only name leaves the
 * other defaults in place.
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
annotation class UrsCORE_BLOCKS9(
    val name: String = "Назначение пользователей",
    val description: String = "Назначение пользователей на задачу должно быть настраиваемым (по факту создания, по роли) одинаково или согласно выбранным параметрам",
    val code: String = "CORE.BLOCKS9",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

/*
 * Declares the annotation for requirement CORE.ADM1, under which a user with the right role can
 * stop a running process. The name, description, code and UI and DATA types are all defaults.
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
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Runtime retention lets reflection read the code and the other values.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_ADM1 (
    val name: String = "Остановка процесса",
    val description : String = "Пользователь с соответствующей ролью может останавливать запущенный процесс",
    val code: String = "CORE.ADM1",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA]
    )

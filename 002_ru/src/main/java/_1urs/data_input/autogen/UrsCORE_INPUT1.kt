/*
 * Carries the requirement "CORE.INPUT1" as annotation defaults: the performer must fill every
 * mandatory field marked with an asterisk. ursType defaults to both UI and DATA.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

@Target(AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER)
/**
 * Without RUNTIME retention these defaults would not be visible to reflection while the program
 * runs.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_INPUT1(
        val name: String = "Контроль обязательности ввода данных",
        val description: String = "Исполнитель обязан заполнить все поля, отмеченные как обязательные (отмечены звездочкой)",
        val code: String = "CORE.INPUT1",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

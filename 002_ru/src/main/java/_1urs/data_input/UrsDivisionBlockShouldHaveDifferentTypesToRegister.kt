/*
 * Declares a marker annotation for the requirement that a process element offers many parameter
 * types for registration. Its defaults carry the requirement's name, description and the UI and
 * DATA types.
 */
package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import ru.selreria.test_annotations.UrsType

/**
 * Runtime retention keeps the annotation and its default values readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsDivisionBlockShouldHaveDifferentTypesToRegister (
    val name: String = "Типы параметров для регистрации",
    val description : String = "Для элемента процесса доступны следующие типы параметров: флаг, число, текст, единичный выбор из справочника, множественный выбор из справочника, дата, изображение, файл, электронная таблица, генерируемый номер, выбор препарата",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

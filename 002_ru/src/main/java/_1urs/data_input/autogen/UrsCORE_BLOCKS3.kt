/*
 * Marks code as covering requirement CORE.BLOCKS3, whose default Russian text lists the parameter
 * types a process element offers. All four members have defaults, so the bare annotation is
 * enough.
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
annotation class UrsCORE_BLOCKS3(
    val name: String = "Типы параметров для регистрации",
    val description: String = "Для элемента процесса доступны следующие типы параметров: флаг, число, текст, единичный выбор из справочника, множественный выбор из справочника, дата, изображение, файл, электронная таблица, генерируемый номер, выбор препарата",
    val code: String = "CORE.BLOCKS3",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

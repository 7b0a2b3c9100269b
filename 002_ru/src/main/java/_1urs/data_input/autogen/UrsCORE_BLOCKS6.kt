/*
 * Tags code with requirement CORE.BLOCKS6, whose default description lists the task types a block
 * may have, such as parameter lists, tables, action plans, registries and Ishikawa diagrams.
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
 * Runtime retention keeps these strings and the array in the compiled class for reflective lookup.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_BLOCKS6(
    val name: String = "Типы блоков ",
    val description: String = "Задачи в системе могут быть различных типов: Список параметров, Таблица, План действий, Коррекция, Анализ рисков Назначения пользователя, Зеркало на другой элемент, Суперблок отображения, Реестр, Выбор плана действий из списка, Комментирование документа, Генерации отчета, Список параметров с дополнительными блоками, Планирование, Пять почему?, Диаграмма Ишикавы, Реестр документов",
    val code: String = "CORE.BLOCKS6",
    val ursType: Array<UrsType> =
        [UrsType.UI
            , UrsType.DATA]
)

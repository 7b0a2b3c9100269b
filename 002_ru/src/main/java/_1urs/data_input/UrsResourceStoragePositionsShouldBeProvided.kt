package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import ru.selreria.test_annotations.UrsType

/** Учет мест хранения ресурсов */
@Retention(AnnotationRetention.RUNTIME)

annotation class UrsResourceStoragePositionsShouldBeProvided (
    val name: String = "Учет мест хранения ресурсов",
    val description : String = "К элементу процесса можно привязывать метаданные, состоящие из наименования и описания. В том числе описание элемента и порядок заполнения",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

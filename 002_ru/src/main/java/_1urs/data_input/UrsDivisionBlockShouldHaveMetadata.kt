package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/** К элементу процесса можно привязывать метаданные, состоящие из
    наименования и описания. В том числе описание элемента и порядок заполнения */

@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * RUNTIME retention lets tooling read name, description and ursType by reflection; dropping it
 * would hide the requirement from any runtime scan of annotated classes, files or accessors.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsDivisionBlockShouldHaveMetadata (
    val name: String = "Привязка метаданных",
    val description : String = "К элементу процесса можно привязывать метаданные, состоящие из наименования и описания. В том числе описание элемента и порядок заполнения",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

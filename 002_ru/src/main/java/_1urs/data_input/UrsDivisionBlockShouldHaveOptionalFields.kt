package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import ru.selreria.test_annotations.UrsType

/** Для параметров устанавливается флаг обязательный или опциональный */

@Retention(AnnotationRetention.RUNTIME)
annotation class UrsDivisionBlockShouldHaveOptionalFields (
    val name: String = "Опциональность параметра",
    val description : String = "Для параметров устанавливается флаг обязательный или опциональный",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

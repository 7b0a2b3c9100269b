package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import ru.selreria.test_annotations.UrsType

/** Хранение информации о средствах измерения */

@Retention(AnnotationRetention.RUNTIME)
annotation class UrsEquipmentTypesStorageShouldBeProvided (
    val name: String = "Хранение информации о средствах измерения",
    val description : String = "Обеспечено хранение всех используемых типов средств измерения",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

package _1urs.data_input

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import ru.selreria.test_annotations.UrsType

/** Элемент процесса может состоять из неограниченного количества регистрируемых параметров */

@Retention(AnnotationRetention.RUNTIME)
annotation class UrsDivisionBlockShouldHaveParametersToRegister (
    val name: String = "Регистрация параметров",
    val description : String = "Элемент процесса может состоять из неограниченного количества регистрируемых параметров",
    val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA],

    )

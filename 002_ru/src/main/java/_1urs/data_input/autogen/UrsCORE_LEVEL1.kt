/*
 * Tags code with the requirement "CORE.LEVEL1". Per the default description, roles are configured
 * freely, without regulation, and restrict which menu items appear on screen.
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
 * RUNTIME retention keeps name, description, code and ursType available to reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_LEVEL1(
        val name: String = "Свободная настройка ролей",
        val description: String = "Не регламентирован. Роли настраиваются свободно и позволяют ограничивать выводимые на экран элементы меню.",
        val code: String = "CORE.LEVEL1",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

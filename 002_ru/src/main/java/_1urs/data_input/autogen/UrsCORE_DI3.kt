package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Система должна быть способна обнаруживать заведомо неверный данные, например пустые поля или текст, введенный вместо числа.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI3(
	val name: String = "Обнаружение неверных данных",
	val description: String = "Система должна быть способна обнаруживать заведомо неверный данные, например пустые поля или текст, введенный вместо числа",
	val code: String = "CORE.DI3",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

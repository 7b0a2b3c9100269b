package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  В системе должна быть предусмотрена проверка вводимых данных вторым сотрудником. Необходимость такой проверки должна определяться анализом рисков.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI6(
	val name: String = "Проверка достоверности",
	val description: String = "В системе должна быть предусмотрена проверка вводимых данных вторым сотрудником. Необходимость такой проверки должна определяться анализом рисков.",
	val code: String = "CORE.DI6",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

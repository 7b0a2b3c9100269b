package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Система должна иметь актуальное описание включая логические схемы, схемы организации данных, диаграммы взаимодействия с другими системами, техническую информацию об оборудовании, используемом в работе системы.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI8(
	val name: String = "Спецификации системы",
	val description: String = "Система должна иметь актуальное описание включая логические схемы, схемы организации данных, диаграммы взаимодействия с другими системами, техническую информацию об оборудовании, используемом в работе системы.",
	val code: String = "CORE.DI8",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

/*
 * Declares a marker annotation for requirement CORE.FORM1. It differs from the CORE.DI annotations
 * only in its default texts and code, so a use needs arguments only to override those defaults.
 */
package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Система должна генерировать стандартизированные отчеты на основе собранных данных.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
/**
 * It is kept at runtime so that reflection can find it on annotated elements.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_FORM1(
	val name: String = "Сборка стандартной заполненной формы",
	val description: String = "Система должна генерировать стандартизированные отчеты на основе собранных данных.",
	val code: String = "CORE.FORM1",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

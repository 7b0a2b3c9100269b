/*
 * Declares a marker annotation for requirement CORE.DI7. It can sit on classes, files, functions
 * or property getters and setters, and every attribute is defaulted.
 */
package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Система должна использовать аппаратный сбор данных при наличии технической возможности
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
/**
 * Runtime retention lets reflection read code and ursType from annotated elements while running.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI7(
	val name: String = "Проверка устройства",
	val description: String = "Система должна использовать аппаратный сбор данных при наличии технической возможности",
	val code: String = "CORE.DI7",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

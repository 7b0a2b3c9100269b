/*
 * Declares a marker annotation that tags code with requirement CORE.DI2. Every attribute has a
 * default, so a bare use still carries the name, the description, the code and both UI and DATA in
 * ursType.
 */
package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Система должна иметь альтернативные методы обеспечения работы процессов, автоматизированных системой.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
/**
 * Runtime retention keeps these values readable through reflection while the program runs.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI2(
	val name: String = "Непрерывность деятельности",
	val description: String = "Должны быть заложены альтернативные методы обеспечения работы процессов, автоматизированных системой в случае отказа системы.",
	val code: String = "CORE.DI2",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

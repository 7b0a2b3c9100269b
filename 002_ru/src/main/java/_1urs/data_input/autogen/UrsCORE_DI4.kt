package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  Компьютеризированные системы обязаны проверяться через определенные промежутки времени, для доказательства нахождения в допустимом состоянии и соответствии требованиям GMP. Подобный тест обязан содержать, необходимый спектр функциональных возможностей, записей об отклонениях, инцидентах, проблемах, обновлениях, производительности, надежности, защищенности и отчетов о валидационном статусе
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
/**
 * Kept at runtime so the requirement text can be read through reflection. The description repeats
 * the KDoc verbatim, so editing one without the other leaves them disagreeing. ursType defaults to
 * both UI and DATA.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI4(
	val name: String = "Периодический обзор",
	val description: String = "Компьютеризированные системы обязаны проверяться через определенные промежутки времени, для доказательства нахождения в допустимом состоянии и соответствии требованиям GMP. Подобный тест обязан содержать, необходимый спектр функциональных возможностей, записей об отклонениях, инцидентах, проблемах, обновлениях, производительности, надежности, защищенности и отчетов о валидационном статусе",
	val code: String = "CORE.DI4",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

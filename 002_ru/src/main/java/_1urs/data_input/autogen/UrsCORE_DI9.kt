package _1urs.data_input.autogen

import ru.selreria.test_annotations.UrsType

/**
 *  GMP критичные записи должны быть защищены от не отслеженного изменения / удаления. В системе должны быть зарегистрированы все действия, выполненные над записями предварительно авторизованными операторами (даже на самом высоком уровне доступа, таком как привилегированный суперпользователь).
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER
)
/**
 * Annotation members must be compile-time constants, so these defaults are fixed strings; any
 * caller may still override name, description or code, so reflection reports the call-site values,
 * not these defaults.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_DI9(
	val name: String = "Целостность данных / обнаружение изменений в записи",
	val description: String = "GMP критичные записи должны быть защищены от не отслеженного изменения / удаления. В системе должны быть зарегистрированы все действия, выполненные над записями предварительно авторизованными операторами (даже на самом высоком уровне доступа, таком как привилегированный суперпользователь)",
	val code: String = "CORE.DI9",
	val ursType: Array<UrsType> = [UrsType.UI,UrsType.DATA],
)

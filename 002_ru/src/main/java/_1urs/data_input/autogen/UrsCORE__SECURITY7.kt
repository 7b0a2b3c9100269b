/*
 * Links code to the backup requirement, whose description calls for a scheduled backup and restore
 * procedure, separate storage of copies, integrity checks and risk-based testing of backup and
 * recovery methods, with code CORE.SECURITY7.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * The allowed targets match those of the other requirement annotations in this package, keeping
 * the tagging rules uniform.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * The description default holds the whole requirement text, so a reader retrieving this annotation
 * at run time gets it without a separate lookup, and ursType defaults to UI and DATA.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY7(
    val name: String = """Резервное копирование""",
    val description: String = """Процедура резервирования и восстановления обязана быть определена с чётким расписанием. Нужно создавать систематические запасные копии всех важных данных. Запасные данные обязаны сберегаться в отдельном и неопасном пространстве. Единство и корректность запасных данных обязаны проверяться вовремя или же по окончании процесса резервирования.Методы резервирования, архивирования, розыска и восстановления данных обязаны быть отнесены, тестированы и определены в согласовании с риском, связанным с данными, управляемыми системой""",
    val code: String = """CORE.SECURITY7""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

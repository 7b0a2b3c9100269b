/*
 * Marks code with the requirement "CORE.FORM2". Applying it with no arguments supplies the
 * defaults: the Russian name, a description of what generated report sheets must contain, and the
 * UrsType pair UI and DATA.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Usable on classes, files, functions and property accessors, but not on fields or parameters.
 */
@Target(AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER)
/**
 * RUNTIME retention keeps these values readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_FORM2(
        val name: String = "Содержание отчета",
        val description: String = "Сгенерированные листы должны содержать информацию о введенных параметрах, имя элемента данных, дата и время выполнения, исполнителя и проверяющего. " +
                "Блоки, включенные в отчет, согласовать с Заказчиком",
        val code: String = "CORE.FORM2",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

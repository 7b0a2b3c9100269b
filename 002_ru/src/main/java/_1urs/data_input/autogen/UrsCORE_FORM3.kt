/*
 * Tags code with the requirement "CORE.FORM3", whose default texts ask for free-form reports built
 * by report generators. Every parameter has a default, so a bare annotation is enough.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

@Target(AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_FORM3(
        val name: String = "Отчет свободной формы",
        val description: String = "Система должна поддерживать генерацию отчетов в свободной форме с помощью генераторов отчета, например Jasper Reports",
        val code: String = "CORE.FORM3",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

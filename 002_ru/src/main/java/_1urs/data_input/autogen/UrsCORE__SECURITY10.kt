/*
 * Marks a class, file, function or property accessor as tied to the data-storage requirement,
 * carrying its title, full text, code and requirement kinds as constants whose defaults any use
 * site may override.
 */
package _1urs.data_input.autogen

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * The Kotlin targets allow classes, files (through the file use-site prefix), functions and
 * property getters and setters, but not fields, parameters or whole properties.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Runtime retention keeps the default or overridden values readable through reflection on the
 * annotated element, while the Java target list names only TYPE and METHOD.
 */
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE, ElementType.METHOD)
annotation class UrsCORE__SECURITY10(
    val name: String = """Хранение данных""",
    val description: String = """Необходимо защищать данные как физическими, так и электронными средствами от повреждений.Электронные записи должны храниться, чтобы обеспечить их качественный поиск во все время хранения записей (срок хранения продукта) плюс один год.""",
    val code: String = """CORE.SECURITY10""",
    val ursType: Array<ru.selreria.test_annotations.UrsType> = [
        ru.selreria.test_annotations.UrsType.UI,
        ru.selreria.test_annotations.UrsType.DATA]
)

/*
 * Records the requirement "CORE.INPUT2" in annotation defaults. Its description separates saving,
 * which keeps the task open and the next task unavailable, from completing, which makes the next
 * task available. Overriding code or name at a use site replaces only that element.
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
/**
 * RUNTIME retention lets reflection read these values.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class UrsCORE_INPUT2(
        val name: String = "Явное сохранение и завершение элемента процесса",
        val description: String = "После завершения операций исполнитель сохраняет результаты и завершает выполнение элемента процесса. " +
                "При сохранении выполнение задачи не завершается, следующая задача не доступна, есть возможность вернуться к задаче. " +
                "При завершении задачи следующая задача становится доступной",
        val code: String = "CORE.INPUT2",
        val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

/*
 * Declares the requirement "CORE.INPUT6" on a single line. Its default description covers
 * monitoring delegated tasks, or forwarding them to the delegate without duplicating them to the
 * manager.
 */
package _1urs.data_input.autogen

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import ru.selreria.test_annotations.UrsType

/**
 * Has the same targets and runtime retention as its sibling annotations here.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
public annotation class UrsCORE_INPUT6(val name: String = "Участие в работе с делегируемыми задачами", val description: String = "При делегировании есть возможность контроля делегируемых задач или переадресация задач на делегируемого сотрудника без дублирования руководителю", val code: String = "CORE.INPUT6", val ursType: Array<UrsType> = [UrsType.UI, UrsType.DATA])

/*
 * Declares a runtime-readable marker annotation whose defaults describe one requirement record: a
 * Russian name and description, the code DQ.09, and reference strings held in cfr, euCgmp and
 * ruGMP.
 */
package _1urs.dq

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(
        AnnotationTarget.CLASS,
        AnnotationTarget.FILE,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER
)

/**
 * RUNTIME retention lets reflection read these values while the program runs, so annotated
 * classes, files, functions and property accessors can be looked up with every default shown here.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class DQ_09(
        val name: String = "Безопасность профилей пользователя",
        val description: String = "Изменение учетных данных регистрируется в аудиторском следе.",
        val code: String = "DQ.09",
        val cfr: String = "11.10 (d)",
        val euCgmp: String = "12.1,12.2,12.3",
        val ruGMP : String = "29-31",
        val dummy: Boolean = false
)

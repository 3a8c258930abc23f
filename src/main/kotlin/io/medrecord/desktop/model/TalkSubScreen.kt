/*
 * Three sub-screen states, where only TalkReport carries data: an appointment id that may be null.
 */
package io.medrecord.desktop.model

sealed class TalkSubScreen {
    object List : TalkSubScreen()
    object NewTalk : TalkSubScreen()
    data class TalkReport(val appointmentId: String?) : TalkSubScreen()
}

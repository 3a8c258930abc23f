/*
 * Collects English and Dutch phrases saying a topic was not mentioned or discussed, in several
 * spellings that differ in capitals and a trailing dot.
 */
package io.medrecord.desktop.model.enums

import kotlinx.serialization.Serializable

@Serializable
enum class HiddenSectionValues(val value: String) {
    NotMentioned("Not Mentioned"),
    NotMentionedDot("Not Mentioned."),
    Notmentioned("Not mentioned"),
    Notdiscussed("Not discussed"),
    NotDiscussed("Not Discussed"),
    NotDiscussedDot("Not Discussed."),
    NietBesproken("Niet Besproken"),
    NietBesprokenDot("Niet Besproken."),
    Nietbesproken("Niet besproken"),
    NietbesprokenDot("Niet besproken."),
    Nietvermeld("Niet vermeld"),
    NietVermeld("Niet Vermeld");

    companion object {
        /**
         * Matching is exact and case-sensitive, so each spelling needs its own entry. Any other
         * text, including one with an extra space, returns null.
         */
        fun fromValue(value: String): HiddenSectionValues? = entries.find { it.value == value }
    }
}

/*
 * Serializable pair of a string key and a value of type T, both required when decoding.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

@Serializable
data class KeyValue<T>(
    val key: String,
    val value: T,
)

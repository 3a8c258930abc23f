/*
 * Exception subclass that takes only a message and passes no cause.
 */
package io.medrecord.desktop.model

class UnexpectedResponseException(message: String) : Exception(message)

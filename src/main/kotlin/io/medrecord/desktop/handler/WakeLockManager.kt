/*
 * Contract for holding the machine awake between acquire() and release().
 */
package io.medrecord.desktop.handler

interface WakeLockManager {
    fun acquire()
    fun release()
}

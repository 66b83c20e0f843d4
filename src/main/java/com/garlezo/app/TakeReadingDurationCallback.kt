/*
 * Returns the BleManager's pending reading-duration write callback and clears the field, so the
 * next call gets null.
 */
package com.garlezo.app

class TakeReadingDurationCallback(
    private val manager: BleManager
) : () -> ((Boolean) -> Unit)? {
    override fun invoke(): ((Boolean) -> Unit)? {
        val callback = manager.writeReadingDurationCallback
        manager.writeReadingDurationCallback = null
        return callback
    }
}

/*
 * An action with no arguments that calls the given Boolean callback with true.
 */
package com.garlezo.app

class DuplicateAlertAction(
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        callback(true)
    }
}

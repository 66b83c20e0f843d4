/*
 * An action with no arguments that only writes a debug line through the BleManager.
 */
package com.garlezo.app

class BatteryNotificationQueuedAction(
    private val manager: BleManager
) : () -> Unit {
    override fun invoke() {
        manager.debugLog("Battery level notification descriptor queued")
    }
}

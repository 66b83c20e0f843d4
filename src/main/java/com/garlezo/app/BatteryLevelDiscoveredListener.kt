/*
 * Takes a battery level that may be null, logs the result through the BleManager and passes only
 * non-null levels to its callback, if one is set.
 */
package com.garlezo.app

class BatteryLevelDiscoveredListener(
    private val manager: BleManager
) : (Int?) -> Unit {
    override fun invoke(level: Int?) {
        if (level != null) {
            manager.debugLog("Battery level retrieved from service discovery: $level%")
            manager.callback?.onBatteryLevelChanged(level)
        } else {
            manager.debugLog("Failed to read battery level from service discovery")
        }
    }
}

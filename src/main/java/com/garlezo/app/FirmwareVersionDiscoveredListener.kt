/*
 * Takes a firmware version that may be null, logs the outcome through the BleManager and passes
 * only non-null versions to its callback, if one is set.
 */
package com.garlezo.app

class FirmwareVersionDiscoveredListener(
    private val manager: BleManager
) : (String?) -> Unit {
    override fun invoke(version: String?) {
        if (version != null) {
            manager.debugLog("Firmware version retrieved from service discovery: $version")
            manager.callback?.onFirmwareVersionReceived(version)
        } else {
            manager.debugLog("Failed to read firmware version from service discovery")
        }
    }
}

/*
 * A function object that maps a GATT characteristic to its UUID string, so it fits a joinToString
 * transform.
 */
package com.garlezo.app

import android.bluetooth.BluetoothGattCharacteristic

object CharacteristicUuidText : (BluetoothGattCharacteristic) -> CharSequence {
    override fun invoke(it: BluetoothGattCharacteristic): CharSequence = it.uuid.toString()
}

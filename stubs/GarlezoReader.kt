/*
 * Stand-in for the Garlezo reader (a BLE device that can't be had here), played through
 * Robolectric's Bluetooth shadows. It serves the GATT layout written at the top of BleManager:
 * it advertises its service to the LE scanner, accepts connections, answers service discovery,
 * reads and writes from its own state, notifies loop reads, reading-state changes and battery
 * levels it is given, goes to sleep by notifying reading state 2 and disconnecting, and wakes up on
 * the next connection. Every value it returns was given to it or written to it.
 *
 * ReaderGattShadow is the custom shadow of BluetoothGatt (robolectric.properties lists it) through
 * which the app's GATT calls reach the reader of the device's address.
 */
package com.garlezo.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.garlezo.app.BleManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

class GarlezoReader(
    val address: String,
    val name: String,
    var firmwareVersion: String,
    var batteryLevel: Int,
    /** true = continuous mode, false = button mode. */
    var continuousMode: Boolean,
    var readingDuration: Int,
    var beepEnabled: Boolean,
    var sleepDuration: Int,
    /** null: this reader lacks the consecutive loop re-read characteristic. */
    var consecutiveLoopRereadDelay: Int?
) {
    var readingState = false
        private set
    var asleep = false
        private set
    var duplicateAlerts = 0
        private set
    var inRange = false
        private set

    private var gatt: BluetoothGatt? = null
    private val notifying = mutableSetOf<UUID>()
    private val failures = mutableMapOf<UUID, MutableList<Int>>()

    val isConnected: Boolean get() = gatt != null

    /** Brings the reader in range: it answers connections and advertises to the LE scanner. */
    fun comeInRange(): GarlezoReader {
        inRange = true
        readers[address] = this
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, advertisement()) as ScanRecord
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()))
        return this
    }

    /** Out of range: connection attempts are left unanswered. */
    fun goOutOfRange() {
        inRange = false
        drop(BluetoothGatt.GATT_SUCCESS)
    }

    /** Flags, complete list of 128-bit service UUIDs, complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = BleManager.SERVICE_UUID
        val uuidBytes = ByteArray(16) { i ->
            val bits = if (i < 8) uuid.leastSignificantBits else uuid.mostSignificantBits
            (bits shr (8 * (i % 8))).toByte()
        }
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidBytes + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    /** The next [times] operations on [uuid] fail with the GATT [status]. */
    fun fail(uuid: UUID, status: Int, times: Int = 1) {
        failures.getOrPut(uuid) { mutableListOf() }.addAll(List(times) { status })
    }

    /** The status of a failure still to come on [uuid], or null. */
    internal fun failureFor(uuid: UUID): Int? = failures[uuid]?.removeFirstOrNull()

    // ==================== What happens on the reader ====================

    /** A loop (15-digit code) read by the reader. */
    fun readLoop(code: String) = notify(BleManager.LOOP_READ_UUID, code.toByteArray(Charsets.UTF_8))

    /** Reading turned on or off with the reader's own button. */
    fun pressReadingButton(on: Boolean) {
        readingState = on
        notify(BleManager.READING_STATE_UUID, byteArrayOf(if (on) 1 else 0))
    }

    fun batteryChanged(level: Int) {
        batteryLevel = level
        notify(BleManager.BATTERY_LEVEL_UUID, byteArrayOf(level.toByte()))
    }

    /** Says it goes to sleep, then drops the connection as a peer that ends it (status 19). */
    fun goToSleep() {
        readingState = false
        notify(BleManager.READING_STATE_UUID, byteArrayOf(BleManager.READING_STATE_GOING_TO_SLEEP.toByte()))
        asleep = true
        drop(19)
    }

    private fun drop(status: Int) {
        val current = gatt ?: return
        gatt = null
        notifying.clear()
        Shadow.extract<ReaderGattShadow>(current).gattCallback
            .onConnectionStateChange(current, status, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val current = gatt ?: return
        if (uuid !in notifying) return
        val characteristic = current.services.flatMap { it.characteristics }.first { it.uuid == uuid }
        characteristic.value = value
        Shadow.extract<ReaderGattShadow>(current).gattCallback.onCharacteristicChanged(current, characteristic, value)
    }

    // ==================== GATT server side ====================

    /** Answers a connection after CONNECT_DELAY_MS, as a reader in range does (waking up if asleep). */
    internal fun connectionRequested(newGatt: BluetoothGatt) {
        Handler(Looper.getMainLooper()).postDelayed({ accept(newGatt) }, CONNECT_DELAY_MS)
    }

    private fun accept(newGatt: BluetoothGatt) {
        if (!inRange || Shadow.extract<ReaderGattShadow>(newGatt).isClosed) return
        asleep = false
        gatt = newGatt
        val shadow = Shadow.extract<ReaderGattShadow>(newGatt)
        services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.notifyConnection(address)
    }

    internal fun disconnected(oldGatt: BluetoothGatt) {
        if (oldGatt === gatt) {
            gatt = null
            notifying.clear()
        }
    }

    private fun services(): List<BluetoothGattService> {
        fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ or PERMISSION_WRITE).apply {
                if (properties and PROPERTY_NOTIFY != 0) {
                    addDescriptor(BluetoothGattDescriptor(BleManager.CCC_DESCRIPTOR_UUID, PERMISSION_READ or PERMISSION_WRITE))
                }
            }
        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

        val readWrite = PROPERTY_READ or PROPERTY_WRITE
        val garlezo = listOfNotNull(
            characteristic(BleManager.LOOP_READ_UUID, PROPERTY_NOTIFY),
            characteristic(BleManager.READING_STATE_UUID, readWrite or PROPERTY_NOTIFY),
            characteristic(BleManager.READING_MODE_UUID, readWrite),
            characteristic(BleManager.READING_DURATION_UUID, readWrite),
            characteristic(BleManager.BEEP_UUID, readWrite),
            characteristic(BleManager.SLEEP_DURATION_UUID, readWrite),
            consecutiveLoopRereadDelay?.let { characteristic(BleManager.CONSECUTIVE_LOOP_REREAD_DELAY_UUID, readWrite) },
            characteristic(BleManager.DUPLICATE_ALERT_UUID, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
        )
        return listOf(
            service(BleManager.SERVICE_UUID, *garlezo.toTypedArray()),
            service(BleManager.BATTERY_SERVICE_UUID, characteristic(BleManager.BATTERY_LEVEL_UUID, PROPERTY_READ or PROPERTY_NOTIFY)),
            service(BleManager.DEVICE_INFO_SERVICE_UUID, characteristic(BleManager.FIRMWARE_REVISION_UUID, PROPERTY_READ))
        )
    }

    private fun uint16(value: Int) = byteArrayOf((value and 0xff).toByte(), ((value shr 8) and 0xff).toByte())

    private fun flag(value: Boolean) = byteArrayOf(if (value) 1 else 0)

    /** The value of a read, or null for a characteristic that can't be read. */
    internal fun read(uuid: UUID): ByteArray? = when (uuid) {
        BleManager.READING_STATE_UUID -> flag(readingState)
        BleManager.READING_MODE_UUID -> flag(continuousMode)
        BleManager.READING_DURATION_UUID -> uint16(readingDuration)
        BleManager.BEEP_UUID -> flag(beepEnabled)
        BleManager.SLEEP_DURATION_UUID -> uint16(sleepDuration)
        BleManager.CONSECUTIVE_LOOP_REREAD_DELAY_UUID -> consecutiveLoopRereadDelay?.let { byteArrayOf(it.toByte()) }
        BleManager.BATTERY_LEVEL_UUID -> byteArrayOf(batteryLevel.toByte())
        BleManager.FIRMWARE_REVISION_UUID -> firmwareVersion.toByteArray(Charsets.UTF_8)
        else -> null
    }

    /** Applies a write; false for a characteristic that can't be written. */
    internal fun write(uuid: UUID, value: ByteArray): Boolean {
        val byte = value.firstOrNull()?.toInt()?.and(0xff) ?: return false
        val word = if (value.size >= 2) byte or ((value[1].toInt() and 0xff) shl 8) else byte
        when (uuid) {
            BleManager.READING_STATE_UUID -> {
                readingState = byte == 1
                notify(BleManager.READING_STATE_UUID, flag(readingState))
            }
            BleManager.READING_MODE_UUID -> continuousMode = byte == 1
            BleManager.READING_DURATION_UUID -> readingDuration = word
            BleManager.BEEP_UUID -> beepEnabled = byte == 1
            BleManager.SLEEP_DURATION_UUID -> sleepDuration = word
            BleManager.CONSECUTIVE_LOOP_REREAD_DELAY_UUID -> consecutiveLoopRereadDelay = byte
            BleManager.DUPLICATE_ALERT_UUID -> duplicateAlerts++
            else -> return false
        }
        return true
    }

    internal fun descriptorWritten(characteristic: UUID, value: ByteArray?) {
        if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying += characteristic else notifying -= characteristic
    }

    companion object {
        const val CONNECT_DELAY_MS = 300L

        private val readers = mutableMapOf<String, GarlezoReader>()

        fun at(address: String): GarlezoReader? = readers[address]

        /** Robolectric keeps statics between tests: each test starts with no reader around. */
        fun removeAll() = readers.clear()
    }
}

/** The app's GATT client calls, answered by the reader of the device's address. */
@Implements(BluetoothGatt::class)
class ReaderGattShadow : ShadowBluetoothGatt() {

    @RealObject
    private lateinit var realGatt: BluetoothGatt

    private val reader: GarlezoReader? get() = GarlezoReader.at(realGatt.device.address)

    override fun setGattCallback(bluetoothGattCallback: android.bluetooth.BluetoothGattCallback?) {
        super.setGattCallback(bluetoothGattCallback)
        // connectGatt hands the app's callback over: the reader answers the connection
        if (bluetoothGattCallback != null) reader?.connectionRequested(realGatt)
    }

    @Implementation
    override fun disconnect() {
        super.disconnect()
        reader?.disconnected(realGatt)
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val current = reader ?: return false
        if (characteristic.properties and PROPERTY_READ == 0) return false
        val status = current.failureFor(characteristic.uuid) ?: BluetoothGatt.GATT_SUCCESS
        val value = current.read(characteristic.uuid) ?: return false
        if (status == BluetoothGatt.GATT_SUCCESS) characteristic.value = value
        gattCallback.onCharacteristicRead(realGatt, characteristic, value, status)
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val current = reader ?: return false
        val status = current.failureFor(characteristic.uuid)
            ?: if (current.write(characteristic.uuid, characteristic.value ?: ByteArray(0))) BluetoothGatt.GATT_SUCCESS else return false
        gattCallback.onCharacteristicWrite(realGatt, characteristic, status)
        return true
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        val current = reader ?: return false
        current.descriptorWritten(descriptor.characteristic.uuid, descriptor.value)
        gattCallback.onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS)
        return true
    }
}

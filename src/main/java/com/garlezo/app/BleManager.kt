/*
 * The app's GATT client for the Garlezo reader: scan, connect, service discovery, notifications,
 * reads and writes of the reader's settings, reading-state polling, the saved reader, automatic
 * reconnection, sleep and wake. Every GATT event is moved onto the main thread, where the
 * operations run one at a time from a queue, and the results reach the current BleCallback.
 *
 * The reader's GATT layout (the reader stand-in in stubs/ serves exactly this):
 *  - Garlezo service 4a9e1000-6c2f-4b1d-8e57-2f0c9d3b7a10, its characteristics 4a9e10xx-...:
 *      1001 loop read         notify            the loop code that was read, UTF-8 text (15 digits)
 *      1002 reading state     read/write/notify 1 byte: 0 = off, 1 = on; a notification of 2 says
 *                                               that the reader goes to sleep, then it disconnects
 *      1003 reading mode      read/write        1 byte: 0 = button (on demand), 1 = continuous
 *      1004 reading duration  read/write        uint16 little-endian, seconds
 *      1005 beep              read/write        1 byte: 0 = off, 1 = on
 *      1006 sleep duration    read/write        uint16 little-endian, seconds
 *      1007 consecutive loop re-read delay      read/write, optional: 1 byte, 0 = off, 1..255
 *      1008 duplicate alert   write             1 byte: 1 = buzz
 *  - Battery service 0x180F, Battery Level 0x2A19: read/notify, uint8 percent
 *  - Device Information 0x180A, Firmware Revision String 0x2A26: read, UTF-8 text
 *  Notifications are turned on through the Client Characteristic Configuration descriptor 0x2902.
 *  A sleeping reader wakes up when it gets a new connection.
 */
package com.garlezo.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.util.UUID

/**
 * A single shared instance owns at most one GATT connection, kept in gatt. Scan and GATT events
 * are posted to the main-thread handler before they touch any field, so each state change runs in
 * that handler's order. The public methods do no locking of their own.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class BleManager private constructor(context: Context) {

    /**
     * The single listener behind currentCallback. Every notice goes through a null-safe call, so
     * events that arrive while no callback is set are dropped rather than queued.
     */
    interface BleCallback {
        fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int)
        fun onDeviceConnected(device: BluetoothDevice)
        fun onDeviceDisconnected()
        fun onDataReceived(data: String)
        fun onError(error: String)
        fun onDebugMessage(message: String)
        fun onAutoReconnectionStarted()
        fun onAutoReconnectionProgress(attempt: Int)
        fun onScanCompleted()
        fun onConnectionStateChanged(newState: ConnectionState)
        fun onReadingStateChanged(isOn: Boolean)
        fun onBatteryLevelChanged(level: Int)
        fun onFirmwareVersionReceived(version: String)
    }

    /**
     * Sent through setState: LOADING when auto reconnection starts, CONNECTED after the Garlezo
     * service is found, SLEEPING when the reader announces sleep or drops the link while sleeping,
     * DISCONNECTED after a lost or closed link, and DEVICE_SELECTION after the saved reader is
     * forgotten.
     */
    enum class ConnectionState {
        DISCONNECTED,
        LOADING,
        CONNECTED,
        SLEEPING,
        DEVICE_SELECTION
    }

    companion object {
        private const val TAG = "BleManager"

        /**
         * Also used as the scan filter, so only devices advertising this service are reported.
         */
        val SERVICE_UUID: UUID = UUID.fromString("4a9e1000-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val LOOP_READ_UUID: UUID = UUID.fromString("4a9e1001-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val READING_STATE_UUID: UUID = UUID.fromString("4a9e1002-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val READING_MODE_UUID: UUID = UUID.fromString("4a9e1003-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val READING_DURATION_UUID: UUID = UUID.fromString("4a9e1004-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val BEEP_UUID: UUID = UUID.fromString("4a9e1005-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val SLEEP_DURATION_UUID: UUID = UUID.fromString("4a9e1006-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val CONSECUTIVE_LOOP_REREAD_DELAY_UUID: UUID = UUID.fromString("4a9e1007-6c2f-4b1d-8e57-2f0c9d3b7a10")
        val DUPLICATE_ALERT_UUID: UUID = UUID.fromString("4a9e1008-6c2f-4b1d-8e57-2f0c9d3b7a10")
        /**
         * The standard 16-bit Bluetooth SIG numbers 0x180F, 0x2A19, 0x180A, 0x2A26 and 0x2902,
         * expanded on the Bluetooth base UUID.
         */
        val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val DEVICE_INFO_SERVICE_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        val FIRMWARE_REVISION_UUID: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Reading-state value by which the reader says that it goes to sleep. */
        const val READING_STATE_GOING_TO_SLEEP = 2

        /**
         * scanTimeout stops every scan this long after startScan.
         */
        private const val SCAN_PERIOD_MS = 3000L
        /**
         * Gap between reconnection attempts; each new attempt closes the previous, unanswered
         * connection through connectToDevice.
         */
        private const val RECONNECT_INTERVAL_MS = 5000L
        private const val POLLING_INTERVAL_MS = 2000L
        /**
         * The same code read again counts as a new read for the flash only when more than this has
         * passed since the last read: 1000 ms later gives no flash, 2000 ms later gives one.
         */
        private const val FLASH_REPEAT_MS = 1500L

        /**
         * Volatile together with the synchronized second check in getInstance, so only one
         * instance is ever built, even when two threads call at once.
         */
        @Volatile
        private var instance: BleManager? = null

        /**
         * Stores the application context, so the singleton holds no reference to an activity. The
         * context of later callers is not used.
         */
        fun getInstance(context: Context): BleManager {
            return instance ?: synchronized(this) {
                instance ?: BleManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /** One GATT request: [start] sends it, [complete] gets the status and any value read. */
    private class GattOperation(
        val start: (BluetoothGatt) -> Boolean,
        val complete: (status: Int, value: ByteArray?) -> Unit
    )

    private val appContext = context
    /**
     * Holds the saved reader's address and the list of known addresses.
     */
    private val preferences = PreferenceManager.getInstance(context)
    /**
     * Null when the device has no Bluetooth service. isBluetoothEnabled is then false, so scanning
     * and auto reconnection return at once.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Every GATT and scan callback is reposted here, as are the timers for scanning, reconnection
     * and polling.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var currentCallback: BleCallback? = null
    val callback: BleCallback?
        get() = currentCallback

    /**
     * The connection currently in use. Events carry their own BluetoothGatt and are ignored unless
     * it is this exact object, so a closed or replaced connection cannot change state.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Becomes true only once service discovery finds the Garlezo service, not when the link comes
     * up. The operation queue fails every request while it is false.
     */
    private var connected = false
    /**
     * Set by the going-to-sleep notification and kept across the disconnect that follows. It is
     * cleared by the next successful service discovery or by disconnectAndForget.
     */
    private var sleeping = false
    private var scanning = false
    private var autoReconnecting = false
    /**
     * Reset to 0 when auto reconnection starts and raised before each attempt, so the first
     * reported attempt is 1.
     */
    private var reconnectAttempt = 0
    private var polling = false
    /**
     * Null until the first successful read, write or notification on a connection; it is reset to
     * null when services are discovered.
     */
    private var lastReadingState: Boolean? = null
    private var lastLoopRead: String? = null
    private var lastLoopReadAt = 0L
    private var animateLastRead = false
    /**
     * Cached with firmwareVersion so that setCallback can replay them to a callback that arrives
     * after the reads finished.
     */
    private var batteryLevel: Int? = null
    private var firmwareVersion: String? = null

    /**
     * Android's BluetoothGatt runs one outstanding request at a time, so requests wait here in
     * FIFO order and currentOperation holds the one in flight.
     */
    private val operations = ArrayDeque<GattOperation>()
    private var currentOperation: GattOperation? = null

    // Pending write results, each handed out once by its Take*Callback.
    var writeReadingStateCallback: ((Boolean) -> Unit)? = null
    var writeReadingModeCallback: ((Boolean) -> Unit)? = null
    var writeReadingDurationCallback: ((Boolean) -> Unit)? = null
    var writeBeepEnabledCallback: ((Boolean) -> Unit)? = null
    var writeSleepDurationCallback: ((Boolean) -> Unit)? = null
    var writeConsecutiveLoopRereadDelayCallback: ((Boolean) -> Unit)? = null

    /** A callback set while connected is given the battery level and firmware version read before it came. */
    fun setCallback(callback: BleCallback?) {
        currentCallback = callback
        // Nothing is replayed while disconnected, and a value not read yet is skipped rather than
        // sent as null.
        if (callback == null || !connected) return
        batteryLevel?.let { callback.onBatteryLevelChanged(it) }
        firmwareVersion?.let { callback.onFirmwareVersionReceived(it) }
    }

    fun debugLog(message: String) {
        Log.d(TAG, message)
        currentCallback?.onDebugMessage(message)
    }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun hasSavedGarlezo(): Boolean = preferences.hasSavedGarlezo()

    fun isConnected(): Boolean = connected

    fun isSleeping(): Boolean = sleeping

    /**
     * Null while a connection is still being set up, even though gatt already has a device.
     */
    fun getConnectedGarlezoDeviceAddress(): String? = if (connected) gatt?.device?.address else null

    /** True when the last loop read is a new loop, or the same loop read again after a pause. */
    fun shouldAnimateLastScannedFlash(): Boolean = animateLastRead

    /**
     * False before service discovery or with no connection, because getService only returns
     * services after discovery. It is true when the reader exposes the optional 1007
     * characteristic.
     */
    fun isConsecutiveLoopRereadDelaySupported(): Boolean =
        gatt?.getService(SERVICE_UUID)?.getCharacteristic(CONSECUTIVE_LOOP_REREAD_DELAY_UUID) != null

    private fun setState(state: ConnectionState) {
        debugLog("Connection state: $state")
        currentCallback?.onConnectionStateChanged(state)
    }

    // ==================== Scan ====================

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results still in the handler after stopScan are dropped by the scanning check.
            handler.post { if (scanning) currentCallback?.onDeviceDiscovered(result.device, result.rssi) }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                scanning = false
                // Removing the timeout here means onScanCompleted is sent once, not a second time
                // when the timer fires.
                handler.removeCallbacks(scanTimeout)
                currentCallback?.onError("BLE scan failed $errorCode")
                currentCallback?.onScanCompleted()
            }
        }
    }

    private val scanTimeout = Runnable {
        stopScan()
        debugLog("Scan completed")
        currentCallback?.onScanCompleted()
    }

    /** Scans for readers (by their service) for SCAN_PERIOD_MS; false when it could not start. */
    fun startScan(): Boolean {
        // A second call while a scan runs returns false and leaves the running scan and its timer
        // as they are.
        if (scanning || !isBluetoothEnabled()) return false
        val scanner = adapter?.bluetoothLeScanner ?: return false
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Set before startScan, so results posted right away pass the scanning check in
        // onScanResult.
        scanning = true
        scanner.startScan(filters, settings, scanCallback)
        handler.postDelayed(scanTimeout, SCAN_PERIOD_MS)
        debugLog("Scan started")
        return true
    }

    fun stopScan() {
        // The timeout is removed before the early return, so a manual stop never produces a later
        // onScanCompleted.
        handler.removeCallbacks(scanTimeout)
        if (!scanning) return
        scanning = false
        // The scanner is only asked to stop while Bluetooth is on.
        if (isBluetoothEnabled()) adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    // ==================== Connection ====================

    fun connectToDevice(device: BluetoothDevice) {
        stopScan()
        // Closing first keeps a single connection and fails any requests still queued on the old
        // one.
        closeGatt()
        debugLog("Connecting to ${device.address}")
        // autoConnect is false, so this is a direct connection attempt over LE. gatt is assigned
        // at once, so the events of this connection pass the identity checks.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Reconnects to the saved reader, one attempt every RECONNECT_INTERVAL_MS until it answers. */
    fun startAutoReconnection() {
        // Does nothing while already reconnecting, when connected, with no saved reader or with
        // Bluetooth off.
        if (autoReconnecting || connected || !hasSavedGarlezo() || !isBluetoothEnabled()) return
        autoReconnecting = true
        reconnectAttempt = 0
        setState(ConnectionState.LOADING)
        currentCallback?.onAutoReconnectionStarted()
        // The first attempt runs at once; later ones come from reconnectRunnable.
        attemptReconnection()
    }

    private val reconnectRunnable = Runnable { attemptReconnection() }

    /**
     * Each attempt connects to the saved address and schedules the next one. The loop ends when
     * handleServicesDiscovered calls stopAutoReconnection, or here once the flag is off, the link
     * is up or no address is saved.
     */
    private fun attemptReconnection() {
        if (!autoReconnecting || connected) return
        val address = preferences.getSavedGarlezoMacAddress() ?: return stopAutoReconnection()
        reconnectAttempt++
        currentCallback?.onAutoReconnectionProgress(reconnectAttempt)
        adapter?.getRemoteDevice(address)?.let { connectToDevice(it) }
        handler.postDelayed(reconnectRunnable, RECONNECT_INTERVAL_MS)
    }

    fun stopAutoReconnection() {
        // The pending attempt is cancelled even when the flag is already off.
        handler.removeCallbacks(reconnectRunnable)
        if (!autoReconnecting) return
        autoReconnecting = false
        // Only a connection attempt that has not completed is closed; a working connection is
        // kept.
        if (!connected) closeGatt()
    }

    /** Connects to the sleeping saved reader, which wakes up on the new connection. */
    fun wakeSavedDevice() {
        val address = preferences.getSavedGarlezoMacAddress() ?: return
        debugLog("Waking the saved Garlezo $address")
        adapter?.getRemoteDevice(address)?.let { connectToDevice(it) }
    }

    fun disconnect() {
        stopAutoReconnection()
        stopReadingStatePolling()
        // Captured before closeGatt resets connected.
        val wasConnected = connected
        closeGatt()
        if (wasConnected) {
            // closeGatt has already cleared gatt, so the system's disconnect event fails the
            // identity check and is ignored. The disconnect is therefore reported here, posted to
            // the handler so it follows any events already waiting there.
            handler.post {
                currentCallback?.onDeviceDisconnected()
                setState(ConnectionState.DISCONNECTED)
            }
        }
    }

    fun disconnectAndForget() {
        disconnect()
        sleeping = false
        preferences.clearSavedGarlezo()
        // Posted after the DISCONNECTED notice queued by disconnect, so the handler delivers
        // DEVICE_SELECTION last.
        handler.post { setState(ConnectionState.DEVICE_SELECTION) }
    }

    /**
     * gatt is cleared before disconnect and close, so late callbacks from the old object are
     * ignored. connected is cleared before the queue is failed, so a request enqueued by a failing
     * completion fails at once instead of running on the closed link.
     */
    private fun closeGatt() {
        val current = gatt ?: return
        gatt = null
        connected = false
        failPendingOperations()
        current.disconnect()
        current.close()
    }

    /**
     * Runs on a Binder thread. Each event is reposted to the handler, and reads and notifications
     * copy their bytes first.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post { handleConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { handleServicesDiscovered(g, status) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The copy keeps this event's bytes for the posted code, instead of whatever the
            // shared characteristic object holds by the time the handler runs.
            val value = characteristic.value?.copyOf()
            handler.post { if (g === gatt) completeOperation(status, value) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post { if (g === gatt) completeOperation(status, null) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { if (g === gatt) completeOperation(status, null) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A notification with no value is dropped.
            val value = characteristic.value?.copyOf() ?: return
            val uuid = characteristic.uuid
            handler.post { if (g === gatt) handleNotification(uuid, value) }
        }
    }

    /**
     * A successful connect only starts service discovery; connected waits for
     * handleServicesDiscovered. Any other state or status closes the connection.
     */
    private fun handleConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        if (g !== gatt) return
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            debugLog("Connected to ${g.device.address}, discovering services")
            // If discovery cannot start, the connection is closed with only an error; no
            // connection state is reported.
            if (!g.discoverServices()) {
                currentCallback?.onError("BLE service discovery failed")
                closeGatt()
            }
            return
        }
        // Captured before closeGatt clears the flag.
        val wasConnected = connected
        closeGatt()
        stopReadingStatePolling()
        if (status != BluetoothGatt.GATT_SUCCESS) currentCallback?.onError("BLE connection error $status")
        // A reader that announced sleep is reported as SLEEPING and not reconnected;
        // wakeSavedDevice reconnects it. A link that never finished discovery reports nothing
        // beyond any error, and a running reconnection loop goes on by its own timer.
        if (sleeping) {
            debugLog("The reader went to sleep")
            currentCallback?.onDeviceDisconnected()
            setState(ConnectionState.SLEEPING)
        } else if (wasConnected) {
            debugLog("Connection lost")
            currentCallback?.onDeviceDisconnected()
            setState(ConnectionState.DISCONNECTED)
            startAutoReconnection()
        }
    }

    private fun handleServicesDiscovered(g: BluetoothGatt, status: Int) {
        // A missing Garlezo service or a failed discovery closes the connection with an error.
        if (g !== gatt) return
        val service = g.getService(SERVICE_UUID)
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            currentCallback?.onError("BLE Garlezo service not found $status")
            closeGatt()
            return
        }
        debugLog("Garlezo characteristics: " + service.characteristics.joinToString(transform = CharacteristicUuidText))
        val device = g.device
        // Set before the requests below are queued, because runNextOperation fails every request
        // while connected is false.
        connected = true
        sleeping = false
        lastReadingState = null
        batteryLevel = null
        firmwareVersion = null
        // Runs after connected is true, so it only stops the retry timer and keeps this
        // connection.
        stopAutoReconnection()
        preferences.saveGarlezoMacAddress(device.address)
        preferences.addKnownDeviceAddress(device.address)

        // The queue runs these five requests in this order, each after the previous completes:
        // loop-read notifications, reading-state notifications, battery notifications, battery
        // read, firmware read.
        enableNotification(SERVICE_UUID, LOOP_READ_UUID) { debugLog("Loop read notification descriptor queued") }
        enableNotification(SERVICE_UUID, READING_STATE_UUID, ReadingStateNotificationQueuedAction(this))
        enableNotification(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, BatteryNotificationQueuedAction(this))
        read(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, { parseUint8(it).also { level -> batteryLevel = level } }, BatteryLevelDiscoveredListener(this))
        read(DEVICE_INFO_SERVICE_UUID, FIRMWARE_REVISION_UUID, { String(it, Charsets.UTF_8).trim().also { version -> firmwareVersion = version } }, FirmwareVersionDiscoveredListener(this))

        // Reported as soon as the requests are queued, before any of them completes.
        setState(ConnectionState.CONNECTED)
        currentCallback?.onDeviceConnected(device)
    }

    private fun handleNotification(uuid: UUID, value: ByteArray) {
        when (uuid) {
            LOOP_READ_UUID -> {
                val code = String(value, Charsets.UTF_8).trim()
                val now = SystemClock.elapsedRealtime()
                // An example: code A read at 10000 ms after A at 9000 ms gives false; code B at
                // the same moment gives true.
                animateLastRead = code != lastLoopRead || now - lastLoopReadAt > FLASH_REPEAT_MS
                lastLoopRead = code
                lastLoopReadAt = now
                currentCallback?.onDataReceived(code)
            }
            READING_STATE_UUID -> {
                // An empty value is ignored.
                val state = value.firstOrNull()?.toInt() ?: return
                if (state == READING_STATE_GOING_TO_SLEEP) {
                    sleeping = true
                    stopReadingStatePolling()
                    // Marked off, so that a poll after waking reports a reader that is reading as
                    // a change.
                    lastReadingState = false
                    setState(ConnectionState.SLEEPING)
                } else {
                    // Only 1 counts as on; 0 and any other value other than 2 count as off.
                    lastReadingState = state == 1
                    currentCallback?.onReadingStateChanged(state == 1)
                }
            }
            // An empty value is ignored; bytes are read unsigned, so 0x64 gives 100.
            BATTERY_LEVEL_UUID -> parseUint8(value)?.let {
                batteryLevel = it
                currentCallback?.onBatteryLevelChanged(it)
            }
        }
    }

    // ==================== GATT operation queue ====================

    private fun enqueue(operation: GattOperation) {
        // If a request is in flight, runNextOperation returns at once and this one waits until
        // completeOperation.
        operations.addLast(operation)
        runNextOperation()
    }

    /**
     * Loops until a request has started or the queue is empty. A request that cannot start,
     * because there is no connection, connected is false or start returns false, completes at once
     * with GATT_FAILURE, and the next one is tried in the same call.
     */
    private fun runNextOperation() {
        while (currentOperation == null) {
            val operation = operations.removeFirstOrNull() ?: return
            val current = gatt
            currentOperation = operation
            if (current == null || !connected || !operation.start(current)) {
                currentOperation = null
                operation.complete(BluetoothGatt.GATT_FAILURE, null)
            }
        }
    }

    /**
     * A result with no request in flight is dropped. currentOperation is cleared before complete
     * runs, so a completion may queue a new request, which then starts here or from its own
     * enqueue.
     */
    private fun completeOperation(status: Int, value: ByteArray?) {
        val operation = currentOperation ?: return
        currentOperation = null
        operation.complete(status, value)
        runNextOperation()
    }

    private fun failPendingOperations() {
        // The in-flight request comes first, then the queued ones in order. The snapshot is taken
        // before both are cleared, so each is failed exactly once.
        val pending = listOfNotNull(currentOperation) + operations
        currentOperation = null
        operations.clear()
        pending.forEach { it.complete(BluetoothGatt.GATT_FAILURE, null) }
    }

    private fun characteristic(g: BluetoothGatt, service: UUID, uuid: UUID): BluetoothGattCharacteristic? =
        g.getService(service)?.getCharacteristic(uuid)

    /**
     * start returns false, failing the request, when the characteristic or its 0x2902 descriptor
     * is missing. queued runs right after enqueuing, not after the descriptor write completes.
     */
    private fun enableNotification(service: UUID, uuid: UUID, queued: () -> Unit) {
        enqueue(GattOperation(
            start = { g ->
                val target = characteristic(g, service, uuid)
                val descriptor = target?.getDescriptor(CCC_DESCRIPTOR_UUID)
                if (target == null || descriptor == null) {
                    false
                } else {
                    // setCharacteristicNotification only affects the local stack; the descriptor
                    // write asks the reader to send.
                    g.setCharacteristicNotification(target, true)
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(descriptor)
                }
            },
            complete = { status, _ ->
                if (status != BluetoothGatt.GATT_SUCCESS) debugLog("Notifications of $uuid not enabled ($status)")
            }
        ))
        queued()
    }

    /**
     * The callback gets null for a failed status, a missing value, a missing characteristic (start
     * returns false) or a parse that returns null.
     */
    private fun <T> read(service: UUID, uuid: UUID, parse: (ByteArray) -> T?, callback: (T?) -> Unit) {
        enqueue(GattOperation(
            start = { g -> characteristic(g, service, uuid)?.let { g.readCharacteristic(it) } ?: false },
            complete = { status, value ->
                callback(if (status == BluetoothGatt.GATT_SUCCESS && value != null) parse(value) else null)
            }
        ))
    }

    /**
     * Only reaches characteristics of the Garlezo service. The result is true only for
     * GATT_SUCCESS; a characteristic that is missing fails the request.
     */
    private fun write(uuid: UUID, value: ByteArray, writeType: Int, result: (Boolean) -> Unit) {
        enqueue(GattOperation(
            start = { g ->
                characteristic(g, SERVICE_UUID, uuid)?.let {
                    it.writeType = writeType
                    it.value = value
                    g.writeCharacteristic(it)
                } ?: false
            },
            complete = { status, _ -> result(status == BluetoothGatt.GATT_SUCCESS) }
        ))
    }

    private fun write(uuid: UUID, value: ByteArray, result: (Boolean) -> Unit) =
        write(uuid, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, result)

    private fun byteOf(value: Boolean) = byteArrayOf(if (value) 1 else 0)

    /**
     * Little-endian: 300 gives bytes 0x2C, 0x01. Only the low 16 bits are kept, so 65536 gives 0,
     * 0.
     */
    private fun uint16Of(value: Int) = byteArrayOf((value and 0xff).toByte(), ((value shr 8) and 0xff).toByte())

    /**
     * Only 1 is true; 0 or 2 are false, and an empty value gives null.
     */
    private fun parseBoolean(bytes: ByteArray): Boolean? = bytes.firstOrNull()?.let { it.toInt() == 1 }

    /**
     * The mask reads the byte unsigned: byte -1 gives 255.
     */
    private fun parseUint8(bytes: ByteArray): Int? = bytes.firstOrNull()?.toInt()?.and(0xff)

    /**
     * Bytes 0x2C, 0x01 give 300. Bytes after the second are ignored, and fewer than two give null.
     */
    private fun parseUint16(bytes: ByteArray): Int? =
        if (bytes.size < 2) null else (bytes[0].toInt() and 0xff) or ((bytes[1].toInt() and 0xff) shl 8)

    // ==================== Reads ====================

    fun readReadingState(callback: (Boolean?) -> Unit) {
        // The cached state is updated only when the read gives a value.
        read(SERVICE_UUID, READING_STATE_UUID, ::parseBoolean) { isOn ->
            if (isOn != null) lastReadingState = isOn
            callback(isOn)
        }
    }

    /** true = continuous mode, false = button (on demand) mode. */
    fun readReadingMode(callback: (Boolean?) -> Unit) = read(SERVICE_UUID, READING_MODE_UUID, ::parseBoolean, callback)

    fun readReadingDuration(callback: (Int?) -> Unit) = read(SERVICE_UUID, READING_DURATION_UUID, ::parseUint16, callback)

    fun readBeepEnabled(callback: (Boolean?) -> Unit) = read(SERVICE_UUID, BEEP_UUID, ::parseBoolean, callback)

    fun readSleepDuration(callback: (Int?) -> Unit) = read(SERVICE_UUID, SLEEP_DURATION_UUID, ::parseUint16, callback)

    /**
     * A single unsigned byte, unlike the two uint16 durations.
     */
    fun readConsecutiveLoopRereadDelay(callback: (Int?) -> Unit) =
        read(SERVICE_UUID, CONSECUTIVE_LOOP_REREAD_DELAY_UUID, ::parseUint8, callback)

    // ==================== Writes ====================

    fun writeReadingState(isOn: Boolean, callback: (Boolean) -> Unit) {
        writeReadingStateCallback = callback
        // The cached state changes only when the write succeeds.
        write(READING_STATE_UUID, byteOf(isOn)) { success ->
            if (success) lastReadingState = isOn
            TakeReadingStateCallback(this)()?.invoke(success)
        }
    }

    fun writeReadingMode(continuous: Boolean, callback: (Boolean) -> Unit) {
        writeReadingModeCallback = callback
        write(READING_MODE_UUID, byteOf(continuous)) { TakeReadingModeCallback(this)()?.invoke(it) }
    }

    fun writeReadingDuration(seconds: Int, callback: (Boolean) -> Unit) {
        writeReadingDurationCallback = callback
        write(READING_DURATION_UUID, uint16Of(seconds)) { TakeReadingDurationCallback(this)()?.invoke(it) }
    }

    fun writeBeepEnabled(enabled: Boolean, callback: (Boolean) -> Unit) {
        writeBeepEnabledCallback = callback
        write(BEEP_UUID, byteOf(enabled)) { TakeBeepEnabledCallback(this)()?.invoke(it) }
    }

    fun writeSleepDuration(seconds: Int, callback: (Boolean) -> Unit) {
        writeSleepDurationCallback = callback
        write(SLEEP_DURATION_UUID, uint16Of(seconds)) { TakeSleepDurationCallback(this)()?.invoke(it) }
    }

    fun writeConsecutiveLoopRereadDelay(delay: Int, callback: (Boolean) -> Unit) {
        writeConsecutiveLoopRereadDelayCallback = callback
        // toByte keeps the low 8 bits: 200 is sent as 0xC8, which reads back as 200 through
        // parseUint8.
        write(CONSECUTIVE_LOOP_REREAD_DELAY_UUID, byteArrayOf(delay.toByte())) {
            TakeConsecutiveLoopRereadDelayCallback(this)()?.invoke(it)
        }
    }

    /** Makes the reader buzz for a loop that is already in the list. */
    fun writeDuplicateAlert(callback: (Boolean) -> Unit) {
        // Sent without waiting for a response. If the request fails or cannot start, the callback
        // gets false directly.
        write(DUPLICATE_ALERT_UUID, byteArrayOf(1), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) { success ->
            if (success) DuplicateAlertAction(callback)() else callback(false)
        }
    }

    // ==================== Reading-state polling ====================

    private val pollRunnable = Runnable { pollReadingState() }

    /**
     * While the reader reads, its reading state is read every POLLING_INTERVAL_MS, so a change made
     * on the reader is followed even when its notification is missed. Stops once the state is off.
     */
    fun startReadingStatePolling() {
        // Does nothing if polling is already on or there is no connection. The first read comes
        // one interval later.
        if (polling || !connected) return
        polling = true
        handler.postDelayed(pollRunnable, POLLING_INTERVAL_MS)
    }

    private fun stopReadingStatePolling() {
        // Pending timers are removed, and clearing the flag makes a read already in flight ignore
        // its result.
        polling = false
        handler.removeCallbacks(pollRunnable)
    }

    private fun pollReadingState() {
        // Polling turns itself off once the link is gone.
        if (!polling || !connected) return stopReadingStatePolling()
        // Captured before the read, because readReadingState overwrites lastReadingState with the
        // new value. A change is sent only when the value differs from the one known before this
        // poll.
        val previous = lastReadingState
        readReadingState { isOn ->
            if (!polling) return@readReadingState
            if (isOn != null && isOn != previous) currentCallback?.onReadingStateChanged(isOn)
            // A failed read (null) or an on state schedules the next poll; only a definite off
            // ends polling.
            if (isOn == false) stopReadingStatePolling() else handler.postDelayed(pollRunnable, POLLING_INTERVAL_MS)
        }
    }
}

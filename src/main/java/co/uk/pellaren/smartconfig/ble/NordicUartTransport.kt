/*
 * Finds BLE nodes that advertise the Nordic UART service, holds one GATT session per device
 * address, and turns everything into BleEvent values on one shared flow. A connection moves
 * through these steps: connect stores a Link and starts the watchdog, the connect callback starts
 * service discovery, discovery enables TX notifications, and a successful descriptor write marks
 * the link READY and starts RSSI polling. Outgoing text is split into chunks on the link's queue,
 * and pump writes them one at a time, resumed by onCharacteristicWrite. Every exit path, whether a
 * callback, the timeout, disconnect, release or the adapter turning off, ends in teardown, which
 * is the only place a Link leaves the links map.
 */
package co.uk.pellaren.smartconfig.ble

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
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Nordic UART Service (NUS) over BLE.
 *
 *  - Scan is filtered to the NUS service UUID.
 *  - One GATT connection gives a terminal to the node's firmware (writes go
 *    to the RX characteristic, notifications come back on TX).
 *  - Every connection has its own write queue and a hard timeout: a link
 *    that doesn't reach READY within `CONNECT_TIMEOUT_MS` is torn down and
 *    reported as `DISCONNECTED`.
 */
@Suppress("DEPRECATION") // characteristic.value / write / onCharacteristicChanged pre-33 overloads
class NordicUartTransport(private val context: Context) : BleTransport {

    override val framework = ScannerFramework.NORDIC_UART

    /**
     * tryEmit never suspends, so events are dropped once 256 are buffered for a slow collector,
     * and with no replay nothing is kept for a collector that subscribes later.
     */
    private val _events = MutableSharedFlow<BleEvent>(extraBufferCapacity = 256)
    override val events: SharedFlow<BleEvent> = _events.asSharedFlow()

    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private val main = Handler(Looper.getMainLooper())

    /**
     * Keyed by device address; an entry exists from connect until teardown, so it covers
     * connecting as well as ready sessions.
     */
    private val links = ConcurrentHashMap<String, Link>()

    /**
     * Volatile because it is changed from the scan callback and the broadcast receiver as well as
     * from callers.
     */
    @Volatile private var scanning = false

    override val isAdapterEnabled: Boolean get() = adapter?.isEnabled == true

    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // The Int.MIN_VALUE default matches neither branch, so a missing extra and the
            // TURNING_ON/TURNING_OFF states are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                BluetoothAdapter.STATE_OFF -> {
                    // The adapter is off: drop every link.
                    scanning = false
                    // A snapshot is taken because teardown removes entries from the map being
                    // iterated.
                    links.values.toList().forEach { teardown(it, "Bluetooth was switched off") }
                    _events.tryEmit(BleEvent.AdapterChanged(false))
                }
                BluetoothAdapter.STATE_ON -> _events.tryEmit(BleEvent.AdapterChanged(true))
            }
        }
    }

    /**
     * Registered for the object's whole life; release is the only place it is unregistered.
     */
    init {
        ContextCompat.registerReceiver(
            context, adapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    // ── Scanning ────────────────────────────────────────────────────────────

    override fun startScan() {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null || !isAdapterEnabled) {
            Log.w(TAG, "Bluetooth stack not ready"); return
        }
        // Stops the current scan first so the scanner is not asked to start the same callback
        // twice.
        if (scanning) stopScan()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(NUS_SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
        Log.d(TAG, "Scanning for Nordic UART devices")
    }

    override fun stopScan() {
        if (!scanning) return
        scanning = false
        // The scanner can throw IllegalStateException when the adapter is already off; this is
        // logged and the scan is treated as stopped.
        try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        catch (e: IllegalStateException) { Log.w(TAG, "stopScan: ${e.message}") }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord
            // The advertised name is preferred, then the device's cached name, then a fixed label.
            // Every advertisement emits a new Discovered event, so the same device is reported
            // many times.
            val name = record?.deviceName ?: result.device.name ?: "Nordic UART Node"
            _events.tryEmit(BleEvent.Discovered(BleDevice(
                address = result.device.address, name = name,
                rssi = result.rssi, framework = ScannerFramework.NORDIC_UART)))
        }
        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag stops the next startScan from calling stopScan on a scan that
            // never ran.
            Log.e(TAG, "Scan failed, error $errorCode"); scanning = false
        }
    }

    // ── Connection ──────────────────────────────────────────────────────────

    override fun connect(address: String) {
        // A second connect to an address that is already connecting or connected is silently
        // ignored.
        if (links.containsKey(address)) return
        // A malformed address makes getRemoteDevice throw; that is folded into the "not available"
        // path below.
        val device = try { adapter?.getRemoteDevice(address) } catch (e: IllegalArgumentException) { null }
        if (device == null || !isAdapterEnabled) {
            // No GATT object exists at this point, so nothing else would
            // ever report the failure.
            _events.tryEmit(BleEvent.StateChanged(address, ConnectionState.DISCONNECTED, "Bluetooth is not available"))
            return
        }
        val link = Link(address)
        // The link must be in the map before the watchdog or any callback runs, because teardown
        // only acts on links it can remove from the map.
        links[address] = link
        _events.tryEmit(BleEvent.StateChanged(address, ConnectionState.CONNECTING))
        // Hard watchdog: a connection that doesn't reach READY within the
        // timeout is torn down, so the UI can never sit on "Connecting".
        link.timeout = Runnable {
            // Fires CONNECT_TIMEOUT_MS (10,000 ms) after connect unless onDescriptorWrite or
            // teardown cancels it first.
            if (link.state != ConnectionState.READY) teardown(link, "Connection timed out")
        }.also { main.postDelayed(it, CONNECT_TIMEOUT_MS) }
        // autoConnect=false asks for a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport.
        link.gatt = device.connectGatt(context, false, GattHandler(link),
            BluetoothDevice.TRANSPORT_LE)
    }

    override fun disconnect(address: String) {
        val link = links[address] ?: return
        // The disconnect callback normally tears the link down. The delayed fallback checks
        // identity, so a newer Link for the same address is not torn down by it.
        link.gatt?.disconnect()
        // Force the teardown if no disconnect callback arrives.
        main.postDelayed({ if (links[address] === link) teardown(link, null) }, 2000)
    }

    /**
     * Reschedules itself every 3,000 ms and stops once the link is gone, replaced, or no longer
     * READY; results arrive in onReadRemoteRssi.
     */
    private fun pollRssi(link: Link) {
        main.postDelayed({
            if (links[link.address] !== link || link.state != ConnectionState.READY) return@postDelayed
            link.gatt?.readRemoteRssi()
            pollRssi(link)
        }, RSSI_INTERVAL_MS)
    }

    /** Tear a link down idempotently and report DISCONNECTED. */
    private fun teardown(link: Link, error: String?) {
        // The remove(key, value) call is atomic, so if the watchdog and a disconnect callback both
        // fire, only the first emits DISCONNECTED.
        if (!links.remove(link.address, link)) return // already torn down
        link.timeout?.let { main.removeCallbacks(it) }
        // Done under the link lock so a pump running at the same time sees an empty queue and no
        // write in flight.
        synchronized(link) { link.queue.clear(); link.writing = false }
        link.rx = null
        link.state = ConnectionState.DISCONNECTED
        try { link.gatt?.close() } catch (e: Exception) { Log.w(TAG, "close: ${e.message}") }
        link.gatt = null
        _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.DISCONNECTED, error))
    }

    override fun send(address: String, text: String): Boolean {
        val link = links[address] ?: return false
        if (link.state != ConnectionState.READY || link.rx == null) return false
        // CRLF is appended, so "help" becomes 6 bytes and one chunk, while a 45-character line
        // becomes 47 bytes sent as chunks of 20, 20 and 7. Characters outside ASCII are encoded as
        // '?'.
        val bytes = "$text\r\n".toByteArray(Charsets.US_ASCII)
        synchronized(link) {
            // The lock is needed because pump also runs on the GATT callback thread.
            bytes.asIterable().chunked(DEFAULT_CHUNK).forEach { link.queue.add(it.toByteArray()) }
        }
        Log.d(TAG, "TX: $text")
        pump(link)
        return true
    }

    /** Write the next queued chunk; the GATT callback re-invokes this. */
    private fun pump(link: Link) {
        val gatt = link.gatt ?: return
        val rx = link.rx ?: return
        // The writing flag is checked and set in the same lock as the dequeue, so at most one
        // write is ever in flight; the return inside the lock exits pump.
        val next = synchronized(link) {
            if (link.writing) return
            link.queue.removeFirstOrNull()?.also { link.writing = true }
        } ?: return
        // Uses write-without-response whenever the characteristic supports it.
        rx.writeType = if ((rx.properties and
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        rx.value = next
        // A rejected write means no callback will ever come for it — unwedge
        // the queue here instead of holding `writing = true` forever.
        if (!gatt.writeCharacteristic(rx)) {
            Log.w(TAG, "writeCharacteristic rejected")
            // The rest of the queue is dropped as well, even though send has already returned true
            // for it.
            synchronized(link) { link.writing = false; link.queue.clear() }
        }
    }

    override fun release() {
        stopScan()
        try { context.unregisterReceiver(adapterReceiver) } catch (_: IllegalArgumentException) {}
        // Does not wait for disconnect callbacks; teardown closes each GATT object straight away.
        links.values.toList().forEach { link -> link.gatt?.disconnect(); teardown(link, null) }
    }

    /** One connection = one terminal session. */
    private class Link(val address: String) {
        var gatt: BluetoothGatt? = null
        var rx: BluetoothGattCharacteristic? = null   // we write here
        val queue = ArrayDeque<ByteArray>()
        var writing = false
        var timeout: Runnable? = null
        /**
         * Volatile because it is read from the main handler and written from GATT callback
         * threads.
         */
        @Volatile var state = ConnectionState.CONNECTING
    }

    /**
     * Holds its own Link rather than an address, so late callbacks from an old connection can only
     * touch that Link, and teardown's identity check turns them into no-ops.
     */
    private inner class GattHandler(private val link: Link) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when {
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                    link.state = ConnectionState.CONNECTED
                    _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.CONNECTED))
                    if (!gatt.discoverServices()) teardown(link, "Service discovery could not be started")
                }
                else -> {
                    // Any non-success status before READY is reported as an error; a disconnect
                    // after READY is reported with no error text.
                    val err = if (status != BluetoothGatt.GATT_SUCCESS && link.state != ConnectionState.READY)
                        "Connection failed (status $status)" else null
                    Log.d(TAG, "Disconnected ${link.address}, status $status")
                    teardown(link, err)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val svc = gatt.getService(NUS_SERVICE)
            val rx = svc?.getCharacteristic(NUS_RX)
            val tx = svc?.getCharacteristic(NUS_TX)
            // Both RX and TX must exist, since the session needs a write path and a notify path.
            if (status != BluetoothGatt.GATT_SUCCESS || rx == null || tx == null) {
                teardown(link, "Nordic UART service not found on this device")
                return
            }
            link.rx = rx
            // Subscribe to TX notifications.
            gatt.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(CCCD_UUID)
            if (cccd == null) { teardown(link, "Notification descriptor missing"); return }
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(cccd)) teardown(link, "Could not enable notifications")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid != CCCD_UUID) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful CCCD write is the only way a link reaches READY, and it cancels the
                // watchdog.
                link.timeout?.let { main.removeCallbacks(it) }
                link.state = ConnectionState.READY
                Log.d(TAG, "Link ready ${link.address}")
                _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.READY))
                pollRssi(link)
            } else {
                teardown(link, "Could not enable notifications (status $status)")
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _events.tryEmit(BleEvent.RssiChanged(link.address, rssi))
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != NUS_TX) return
            // Each notification is emitted as its own text with no line reassembly, so one reply
            // may arrive over several DataReceived events.
            val text = characteristic.value?.toString(Charsets.US_ASCII) ?: return
            _events.tryEmit(BleEvent.DataReceived(link.address, text))
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A failed write is only logged; the flag is still cleared and the next chunk is sent.
            if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "Write failed, status $status")
            synchronized(link) { link.writing = false }
            pump(link)
        }
    }

    companion object {
        private const val TAG = "NordicUart"
        /** Hard upper bound on CONNECTING/CONNECTED before we force-tear-down. */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /** Bytes per RX write. */
        private const val DEFAULT_CHUNK = 20
        /** Interval between RSSI reads on a ready link. */
        private const val RSSI_INTERVAL_MS = 3_000L

        /** Nordic UART service, RX (write) and TX (notify) characteristics, and CCCD. */
        val NUS_SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val NUS_RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val NUS_TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

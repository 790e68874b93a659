/*
 * Implements a BLE transport for nodes that advertise a serial GATT service. It scans with a
 * filter on that service, keeps one Link per MAC address, and publishes discoveries, state
 * changes, RSSI and received text on one shared event flow. Every GATT operation on a link goes
 * through pump, which has at most one operation outstanding. Queued control operations go first,
 * then chunks cut from the outgoing byte queue once the link is READY. GattHandler callbacks call
 * finish, which clears the current operation, runs its completion action and pumps again. Setup
 * runs in this order: connect, discover services, enable notifications, write the optional credit
 * grant, read the mode and switch it if needed, then READY, under a watchdog timer.
 */
package co.uk.pellaren.smartconfig.ble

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
 * [BleTransport] for xPress nodes, talking to their BGX serial GATT service
 * through Android's native BLE stack.
 */
@SuppressLint("MissingPermission")
class XpressTransport(private val context: Context) : BleTransport {

    override val framework = ScannerFramework.XPRESS

    /**
     * tryEmit never suspends. When subscribers lag by more than 256 events it returns false and
     * the event is dropped, and events emitted with no subscriber are lost because nothing is
     * replayed.
     */
    private val _events = MutableSharedFlow<BleEvent>(extraBufferCapacity = 256)
    override val events: SharedFlow<BleEvent> = _events.asSharedFlow()

    /**
     * Null when the system has no BluetoothManager; every later use goes through a safe call.
     */
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
        ?.adapter
    /**
     * Runs the connect watchdog, the disconnect fallback and RSSI polling on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** One link per device, keyed by MAC address. */
    private val links = ConcurrentHashMap<String, Link>()

    /**
     * Written from the adapter receiver, the scan callback and callers' threads.
     */
    @Volatile
    private var scanning = false

    /** Per-connection state of one xPress node. */
    private class Link(val address: String) {
        /**
         * Assigned only after connectGatt returns; pump does nothing while it is null.
         */
        var gatt: BluetoothGatt? = null

        /** Characteristic data is written to (BGX_RX). */
        var perRx: BluetoothGattCharacteristic? = null

        /** Characteristic the node notifies its data on (BGX_TX). */
        var perTx: BluetoothGattCharacteristic? = null

        /** Bus mode characteristic (BGX_MODE). */
        var mode: BluetoothGattCharacteristic? = null

        /** Bytes the node still accepts while fast-ack is in use. */
        var txCredit = 0

        /** Whether the node's RX characteristic supports write without response. */
        var fastAck = false

        /** Application data the owner has queued but not yet written out. */
        val outgoing = ArrayDeque<Byte>()

        /** GATT operations are strictly serialised on Android, so they queue here. */
        val ops = ArrayDeque<Op>()

        /**
         * The operation whose GATT callback is still awaited; while it is non-null, pump starts
         * nothing else.
         */
        var current: Op? = null

        /**
         * Set by every characteristic read; only onModeRead consumes it.
         */
        var lastRead: ByteArray? = null

        /**
         * Read from binder callback threads and from main-thread timers.
         */
        @Volatile
        var state = ConnectionState.CONNECTING

        /**
         * The connect watchdog, cancelled by becomeReady and by teardown.
         */
        var timeout: Runnable? = null
    }

    /** A GATT operation and an optional action to run once it completed successfully. */
    private class Op(val run: (BluetoothGatt) -> Boolean, val done: (() -> Unit)? = null)

    // ----- Adapter state ------------------------------------------------------------

    private val adapterReceiver = object : BroadcastReceiver() {
        /**
         * Only the final ON and OFF states are handled; the turning states and a missing extra,
         * which defaults to Int.MIN_VALUE, are ignored.
         */
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                BluetoothAdapter.STATE_ON -> _events.tryEmit(BleEvent.AdapterChanged(true))
                BluetoothAdapter.STATE_OFF -> {
                    scanning = false
                    // Iterates over a copy because teardown removes each link from the map.
                    for (link in links.values.toList()) {
                        teardown(link, "Bluetooth was switched off")
                    }
                    _events.tryEmit(BleEvent.AdapterChanged(false))
                }
            }
        }
    }

    override val isAdapterEnabled get() = adapter?.isEnabled == true

    init {
        // Stays registered until release unregisters it.
        ContextCompat.registerReceiver(
            context,
            adapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    // ----- Scanning -----------------------------------------------------------------

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Each advertisement emits an event, so the same device is reported repeatedly with
            // fresh RSSI and is not deduplicated here.
            val name = result.scanRecord?.deviceName ?: result.device.name ?: "xPress Node"
            _events.tryEmit(
                BleEvent.Discovered(BleDevice(result.device.address, name, result.rssi, framework))
            )
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed, error $errorCode")
            // Clearing the flag stops the next startScan from calling stopScan on a scan that
            // never started.
            scanning = false
        }
    }

    /** Lists devices that advertise the xPress (BGX) service. */
    override fun startScan() {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null || !isAdapterEnabled) {
            Log.w(TAG, "Bluetooth stack not ready")
            return
        }
        // Stops a running scan first so the same callback is not registered twice.
        if (scanning) stopScan()

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BGX_SERVICE))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
        Log.d(TAG, "Scanning for xPress devices")
    }

    override fun stopScan() {
        if (!scanning) return
        // The flag is cleared before the call so the scan counts as stopped even if the stack
        // throws, for example after the adapter went off.
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "stopScan: ${e.message}")
        }
    }

    // ----- Connecting ---------------------------------------------------------------

    override fun connect(address: String) {
        // A second connect for an address that already has a link, even one still connecting, is
        // ignored.
        if (links.containsKey(address)) return

        val device = try {
            // A malformed address throws IllegalArgumentException and is treated like a missing
            // adapter.
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null || !isAdapterEnabled) {
            _events.tryEmit(
                BleEvent.StateChanged(
                    address, ConnectionState.DISCONNECTED, "Bluetooth is not available"
                )
            )
            return
        }

        val link = Link(address)
        // The link is registered before connectGatt so callbacks, disconnect and the watchdog can
        // find it.
        links[address] = link
        _events.tryEmit(BleEvent.StateChanged(address, ConnectionState.CONNECTING))

        // Gives up if the link has not become ready in time.
        val watchdog = Runnable {
            // teardown is a no-op if the link was already removed, so a late watchdog is harmless.
            if (link.state != ConnectionState.READY) {
                teardown(link, "Connection timed out")
            }
        }
        link.timeout = watchdog
        main.postDelayed(watchdog, CONNECT_TIMEOUT_MS)

        // autoConnect is false and LE transport is forced; the handler is bound to this particular
        // link.
        link.gatt = device.connectGatt(context, false, GattHandler(link), BluetoothDevice.TRANSPORT_LE)
    }

    override fun disconnect(address: String) {
        val link = links[address] ?: return
        link.gatt?.disconnect()
        // The stack delivers STATE_DISCONNECTED; if it never does, clean up here.
        main.postDelayed({
            // The identity check keeps this delayed cleanup from tearing down a newer link made
            // for the same address after a reconnect.
            if (links[address] === link) teardown(link, null)
        }, DISCONNECT_TIMEOUT_MS)
    }

    private fun teardown(link: Link, message: String?) {
        // Removes only if the map still holds this exact link, so repeated calls emit DISCONNECTED
        // once per link.
        if (!links.remove(link.address, link)) return
        link.timeout?.let(main::removeCallbacks)
        // Cleared under the same monitor that pump, send and enqueue use for these queues.
        synchronized(link) {
            link.ops.clear()
            link.outgoing.clear()
            link.current = null
        }
        link.perRx = null
        link.perTx = null
        link.mode = null
        // DISCONNECTED stops RSSI polling and prevents dataOp from building further chunks.
        link.state = ConnectionState.DISCONNECTED
        try {
            link.gatt?.close()
        } catch (e: Exception) {
            Log.w(TAG, "close: ${e.message}")
        }
        link.gatt = null
        _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.DISCONNECTED, message))
    }

    // ----- GATT operation queue -----------------------------------------------------

    private fun enqueue(link: Link, op: Op) {
        // The op is appended behind anything already queued and runs only after earlier ops have
        // completed.
        synchronized(link) { link.ops.add(op) }
        pump(link)
    }

    /**
     * The loop repeats only when the stack refuses an operation synchronously; an accepted
     * operation ends the call and its callback resumes pumping through finish.
     */
    private fun pump(link: Link) {
        val g = link.gatt ?: return
        while (true) {
            val next = synchronized(link) {
                // This return leaves pump from inside the lock because an operation is still in
                // flight.
                if (link.current != null) return
                // Queued control ops always come before data, so acks and setup writes jump ahead
                // of pending payload.
                val candidate = link.ops.removeFirstOrNull() ?: dataOp(link)
                if (candidate == null) return
                link.current = candidate
                candidate
            }
            // The operation reports whether the stack accepted it.
            if (next.run(g)) return

            // The stack refused the operation; skip it instead of wedging the queue.
            Log.w(TAG, "GATT operation rejected")
            synchronized(link) { link.current = null }
            // A refusal during setup aborts the connection; after READY the refused operation,
            // such as a data chunk, is simply dropped.
            if (link.state != ConnectionState.READY) {
                teardown(link, "Connection setup failed")
                return
            }
        }
    }

    /**
     * Builds the next data write, if any.
     *
     * A chunk holds at most [DEFAULT_CHUNK] bytes and, with fast-ack, no more than
     * the credit the node has granted.
     */
    private fun dataOp(link: Link): Op? {
        val characteristic = link.perRx ?: return null
        // Data never flows before READY, so setup operations cannot interleave with payload.
        if (link.state != ConnectionState.READY || link.outgoing.isEmpty()) return null

        // With 45 bytes queued and no fast-ack, chunks of 20, 20 and 5 go out. With fast-ack and a
        // credit of 12, only 12 go, credit drops to 0 and further data waits for a credit
        // indication.
        val limit = minOf(DEFAULT_CHUNK, link.outgoing.size, if (link.fastAck) link.txCredit else Int.MAX_VALUE)
        if (limit <= 0) return null

        // Bytes are taken from the front so line order is kept.
        val chunk = ByteArray(limit) { link.outgoing.removeAt(0) }
        // Credit is spent when the chunk is built, not when the write succeeds.
        if (link.fastAck) link.txCredit -= limit

        return Op({ g -> writeChar(g, characteristic, chunk, link.fastAck) })
    }

    @Suppress("DEPRECATION")
    private fun writeChar(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        value: ByteArray,
        noResponse: Boolean
    ): Boolean {
        // The write type is set on every call because the same characteristic object is reused for
        // different kinds of write.
        ch.writeType = if (noResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        ch.value = value
        // Returns whether the stack accepted the write; completion arrives later in
        // onCharacteristicWrite.
        return g.writeCharacteristic(ch)
    }

    // ----- Transport model ----------------------------------------------------------

    private fun enableNotify(link: Link, ch: BluetoothGattCharacteristic, mandatory: Boolean) {
        // A missing descriptor tears down the link only when notifications on this characteristic
        // are mandatory; otherwise it is skipped.
        val cccd = ch.getDescriptor(CCCD) ?: run {
            if (mandatory) teardown(link, "Notification descriptor missing")
            return
        }
        // Enabling local notification is immediate; only the descriptor write is a remote
        // operation whose result decides the op's success.
        enqueue(link, Op({ g ->
            g.setCharacteristicNotification(ch, true)
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }))
    }

    /**
     * Clears current first so the next pump can start, even if the completed op fails.
     */
    private fun finish(link: Link, ok: Boolean, failMessage: String) {
        val op: Op?
        synchronized(link) {
            op = link.current
            link.current = null
        }
        if (!ok) {
            Log.w(TAG, failMessage)
            // Failures during setup tear down the link; after READY they are only logged and the
            // queue moves on.
            if (link.state != ConnectionState.READY) {
                teardown(link, failMessage)
                return
            }
        } else {
            // The completion action runs only on success and may enqueue more work, as onModeRead
            // does.
            op?.done?.invoke()
        }
        pump(link)
    }

    /** Switches to bus mode "stream" unless the node already is in it. */
    private fun onModeRead(link: Link) {
        val mode = link.mode ?: return
        // A failed or empty read yields null, which is treated as not streaming and leads to a
        // mode write.
        val current = link.lastRead?.firstOrNull()
        if (current != BUS_MODE_STREAM) {
            Log.d(TAG, "Bus mode ${link.lastRead?.firstOrNull()}, switching to stream mode")
            enqueue(link, Op(
                { g -> writeChar(g, mode, byteArrayOf(BUS_MODE_STREAM), false) },
                { becomeReady(link) }
            ))
        } else {
            becomeReady(link)
        }
    }

    private fun becomeReady(link: Link) {
        // Cancels the watchdog so it cannot fire after the link is ready.
        link.timeout?.let(main::removeCallbacks)
        link.state = ConnectionState.READY
        Log.d(TAG, "Link ready ${link.address}")
        _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.READY))
        // Starts RSSI polling only once the link is READY.
        pollRssi(link)
    }

    private fun pollRssi(link: Link) {
        main.postDelayed({
            // Polling stops for good once the link is replaced, removed or no longer READY.
            if (links[link.address] !== link || link.state != ConnectionState.READY) return@postDelayed
            // The result arrives in onReadRemoteRssi; this read bypasses the operation queue.
            link.gatt?.readRemoteRssi()
            pollRssi(link)
        }, RSSI_INTERVAL_MS)
    }

    // ----- Data ---------------------------------------------------------------------

    /**
     * Queues one line, terminated with CR LF, and writes it out in order as soon as
     * nothing else is using the link.
     */
    override fun send(address: String, text: String): Boolean {
        val link = links[address] ?: return false
        // Returns false before READY instead of buffering.
        if (link.state != ConnectionState.READY || link.perRx == null) return false
        // "AT" becomes the 4 bytes A, T, CR, LF.
        val payload = (text + "\r\n").toByteArray(Charsets.US_ASCII)
        synchronized(link) { payload.forEach(link.outgoing::add) }
        Log.d(TAG, "TX: $text")
        pump(link)
        // True means queued, not delivered.
        return true
    }

    override fun release() {
        // Tears down every link immediately without waiting for the stack's disconnect callback,
        // so each link emits DISCONNECTED with no message.
        stopScan()
        try {
            // Throws IllegalArgumentException when the receiver is already unregistered, for
            // example when release is called twice.
            context.unregisterReceiver(adapterReceiver)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
        for (link in links.values.toList()) {
            link.gatt?.disconnect()
            teardown(link, null)
        }
    }

    // ----- GATT callbacks -----------------------------------------------------------

    @Suppress("DEPRECATION") // uses the characteristic values of the pre-API-33 callbacks
    private inner class GattHandler(private val link: Link) : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Only a successful connect moves on to discovery; any other state change tears the
            // link down.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                link.state = ConnectionState.CONNECTED
                _events.tryEmit(BleEvent.StateChanged(link.address, ConnectionState.CONNECTED))
                if (!g.discoverServices()) {
                    teardown(link, "Service discovery could not be started")
                }
                return
            }
            val reason = when {
                // A non-success status before READY is reported as a failure; a disconnect after
                // READY, or one that ends normally, carries no message.
                status != BluetoothGatt.GATT_SUCCESS && link.state != ConnectionState.READY ->
                    "Connection failed (status $status)"
                else -> null
            }
            Log.d(TAG, "Disconnected ${link.address}, status $status")
            teardown(link, reason)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(BGX_SERVICE)
            val rx = service?.getCharacteristic(BGX_RX)
            val tx = service?.getCharacteristic(BGX_TX)
            val mode = service?.getCharacteristic(BGX_MODE)

            // All three characteristics are required; any one missing ends the connection.
            if (status != BluetoothGatt.GATT_SUCCESS || rx == null || tx == null || mode == null) {
                teardown(link, "xPress service not found on this device")
                return
            }
            link.perRx = rx
            link.perTx = tx
            link.mode = mode
            // Fast-ack credit flow is used only when the RX characteristic allows write without
            // response.
            link.fastAck = rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

            // The enqueue order fixes the wire order: notifications on RX (fast-ack only), TX
            // (mandatory) and MODE, then the credit grant, then the mode read.
            if (link.fastAck) enableNotify(link, rx, false)
            enableNotify(link, tx, true)
            enableNotify(link, mode, false)

            // Grant the node an initial receive credit of 0x7FFF bytes.
            if (link.fastAck) {
                enqueue(link, Op({ g -> writeChar(g, tx, byteArrayOf(0x00, 0xFF.toByte(), 0x7F), true) }))
            }
            // Finally read the bus mode and switch to stream mode if needed.
            enqueue(link, Op(
                { g -> g.readCharacteristic(mode) },
                { onModeRead(link) }
            ))
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only a failure on the TX descriptor counts as an error.
            val ok = status == BluetoothGatt.GATT_SUCCESS ||
                descriptor.characteristic.uuid != BGX_TX
            finish(link, ok, "Could not enable notifications (status $status)")
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Stored before finish so the completion action, onModeRead, sees the value.
            link.lastRead = c.value
            finish(link, status == BluetoothGatt.GATT_SUCCESS,
                "Could not read the bus mode (status $status)")
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Completes data chunks, credit and ack writes, and the mode write alike.
            finish(link, status == BluetoothGatt.GATT_SUCCESS, "Write failed (status $status)")
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            // Failed RSSI reads are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _events.tryEmit(BleEvent.RssiChanged(link.address, rssi))
            }
        }

        // Older OS levels still call this overload.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Notifications without a value are ignored.
            val value = c.value ?: return
            when (c.uuid) {
                // Data received from the node.
                BGX_TX -> {
                    // Each notification is emitted as its own event, so one line may arrive split
                    // across several events.
                    _events.tryEmit(
                        BleEvent.DataReceived(link.address, String(value, Charsets.US_ASCII))
                    )
                    // With fast-ack, hand the received byte count back to the node as credit.
                    if (link.fastAck) {
                        // The count is sent little-endian after a 0x01 marker, keeping only the
                        // low 16 bits; 300 bytes become 0x01, 0x2C, 0x01.
                        val ack = byteArrayOf(
                            0x01,
                            (value.size and 0xFF).toByte(),
                            ((value.size shr 8) and 0xFF).toByte()
                        )
                        // Goes through the op queue, so it is written before any pending data
                        // chunks.
                        link.perTx?.let { ch -> enqueue(link, Op({ g -> writeChar(g, ch, ack, true) })) }
                    }
                }

                // Credit indication: how much room the node's receive buffer has left.
                BGX_RX -> {
                    // Indications that are not exactly 3 bytes are ignored.
                    if (value.size != 3) return
                    // Little-endian: 0x01, 0x10, 0x00 gives 16 bytes.
                    val granted = (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
                    synchronized(link) {
                        // A non-zero first byte adds to the existing credit; a zero first byte
                        // replaces it.
                        link.txCredit = if (value[0] != 0.toByte()) link.txCredit + granted else granted
                    }
                    // Resumes data that was waiting for credit.
                    pump(link)
                }

                // Mode report from the node; only logged.
                BGX_MODE -> Log.d(TAG, "Bus mode now ${value.firstOrNull()}")
            }
        }
    }

    companion object {
        private const val TAG = "XpressBle"

        // BGX serial service and its characteristics.
        val BGX_SERVICE: UUID = UUID.fromString("331a36f5-2459-45ea-9d95-6142f0c4b307")
        val BGX_RX: UUID = UUID.fromString("a9da6040-0823-4995-94ec-9ce41ca28833")
        val BGX_TX: UUID = UUID.fromString("a73e9a10-628f-4494-a099-12efaf72258f")
        val BGX_MODE: UUID = UUID.fromString("75a9f022-af03-4e41-b4bc-9de90a47d50b")

        /**
         * The standard Client Characteristic Configuration Descriptor, written to turn
         * notifications on.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Bus mode value that makes the node stream data. */
        private const val BUS_MODE_STREAM: Byte = 1

        /** Initial receive credit. */
        private const val INITIAL_RX_CREDIT = 0x7FFF

        /**
         * Fits one write into the default ATT MTU of 23 bytes minus the 3-byte header; no larger
         * MTU is requested here.
         */
        private const val DEFAULT_CHUNK = 20
        /**
         * The time the watchdog allows between connect and READY.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /**
         * How long disconnect waits for the stack's callback before cleaning up itself.
         */
        private const val DISCONNECT_TIMEOUT_MS = 2_000L
        /**
         * Interval between RSSI reads while a link is READY.
         */
        private const val RSSI_INTERVAL_MS = 3_000L
    }
}

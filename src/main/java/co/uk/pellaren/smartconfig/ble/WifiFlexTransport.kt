/*
 * Presents one Wi-Fi device as a BLE transport under the fixed address ADDRESS, turning changes in
 * its listed and reachable state into Discovered, StateChanged and Removed events. Texts passed to
 * send are deduplicated through the waiting set and placed on an unbounded channel, which one
 * coroutine drains in order. Each command goes over a TCP bridge socket when the device status
 * reports a bridge, and falls back to a Flex request when there is none or the bridge fails. A
 * reader coroutine turns socket bytes into DataReceived events, and a watchdog closes the socket
 * once lastTraffic is older than IDLE_CLOSE_MS.
 */
package co.uk.pellaren.smartconfig.ble

import android.util.Log
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Transport for a Wi-Fi scanner exposed at the fixed address [ADDRESS].
 *
 * When the device advertises a bridge, commands are written straight to a
 * TCP socket and its replies are read back from it. Otherwise every command
 * is sent as a Flex request and the reply is emitted as received data.
 */
class WifiFlexTransport(
    private val wifi: WifiDeviceManager,
    private val scope: CoroutineScope,
) : BleTransport {

    companion object {
        const val ADDRESS = "wifi"
        private const val TAG = "WifiFlex"
        private const val IDLE_CLOSE_MS = 20_000L
    }

    override val framework = ScannerFramework.WIFI

    /**
     * Up to 64 events are buffered for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<BleEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<BleEvent> = _events
    override val isAdapterEnabled = true

    override fun startScan() {}
    override fun stopScan() {}

    /**
     * The address is ignored; READY is emitted later by the init collector once the probe makes
     * the device listed and reachable.
     */
    override fun connect(address: String) { scope.launch { wifi.probeAndAdopt() } }

    override fun disconnect(address: String) {
        closeBridge()
        wifi.disconnect()
    }

    private val queue = Channel<String>(Channel.UNLIMITED)
    private val lock = Any()
    /**
     * Holds commands that are queued or in flight, guarded by lock because send and the sending
     * coroutine both touch it.
     */
    private val waiting = HashSet<String>()
    /**
     * Updated by the reader, by successful writes and on open; read by the idle watchdog.
     */
    @Volatile private var lastTraffic = 0L

    override fun send(address: String, text: String): Boolean {
        if (!wifi.isReachable.value) return false
        // HashSet.add returns false for a text that is already waiting, so repeats are dropped
        // until the first copy is sent, yet send still returns true.
        if (synchronized(lock) { waiting.add(text) }) queue.trySend(text)
        return true
    }

    override fun release() = closeBridge()

    // --- bridge: TCP socket to the device ---

    @Volatile private var socket: Socket? = null
    private var readerJob: Job? = null
    private val _bridgeOpen = MutableStateFlow(false)
    val bridgeOpen: StateFlow<Boolean> = _bridgeOpen.asStateFlow()

    private val bridgeAvailable: Boolean
        get() = wifi.status.value?.bridge == true

    private suspend fun ensureBridge(): Boolean {
        val open = socket
        if (open != null && !open.isClosed) return true
        // When the status gives no port, 2323 is used; a null from openBridge makes the caller
        // fall back to Flex.
        val port = wifi.status.value?.bridgePort ?: 2323
        val sock = wifi.openBridge(port) ?: return false
        socket = sock
        _bridgeOpen.value = true
        lastTraffic = System.currentTimeMillis()
        Log.d(TAG, "bridge open")
        readerJob = scope.launch(Dispatchers.IO) {
            try {
                val buf = ByteArray(256)
                val input = sock.getInputStream()
                while (true) {
                    // A return of -1 means the device closed the stream and ends the loop;
                    // ISO-8859-1 maps each byte to one char, so a chunk boundary never splits a
                    // character.
                    val n = input.read(buf)
                    if (n < 0) break
                    lastTraffic = System.currentTimeMillis()
                    _events.emit(BleEvent.DataReceived(ADDRESS, String(buf, 0, n, Charsets.ISO_8859_1)))
                }
            } catch (e: Exception) {
                Log.d(TAG, "bridge read ended: ${e.message}")
            } finally {
                // The identity check stops a reader for an older socket from clearing a newer one
                // opened after it.
                if (socket === sock) { socket = null; _bridgeOpen.value = false }
                try { sock.close() } catch (_: Exception) {}
            }
        }
        return true
    }

    private fun closeBridge() {
        // Cancelling the job does not interrupt a blocking read; closing the socket makes the read
        // throw, so the reader's finally block runs.
        readerJob?.cancel()
        readerJob = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        _bridgeOpen.value = false
    }

    private suspend fun sendOverBridge(command: String): Boolean {
        if (!ensureBridge()) return false
        // Read again because the reader's finally block may have cleared the socket since
        // ensureBridge returned.
        val sock = socket ?: return false
        return try {
            withContext(Dispatchers.IO) {
                val out = sock.getOutputStream()
                out.write(command.toByteArray(Charsets.ISO_8859_1))
                out.flush()
            }
            lastTraffic = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            Log.d(TAG, "bridge write failed: ${e.message}")
            // Returning false makes the queue loop resend this same command over Flex.
            closeBridge()
            false
        }
    }

    private suspend fun sendOverFlex(command: String) {
        val raw = wifi.flex(command)
        // Removed only after the request returns, so an identical command sent during the request
        // is dropped.
        synchronized(lock) { waiting.remove(command) }
        Log.d(TAG, "$command -> $raw")
        if (raw == null) return
        // A leading '>' becomes '<', and the reply is terminated with '#'.
        var frame = if (raw.startsWith(">")) "<" + raw.substring(1) else raw
        frame += '\u0023'
        _events.emit(BleEvent.DataReceived(ADDRESS, frame))
    }

    init {
        scope.launch {
            // distinctUntilChanged makes each branch run only when the listed/reachable pair
            // actually changes.
            wifi.isListed.combine(wifi.isReachable) { listed, reachable -> listed to reachable }
                .distinctUntilChanged()
                .collect { (listed, reachable) ->
                    when {
                        listed && reachable -> {
                            wasListed = true
                            if (bridgeAvailable) ensureBridge()
                            // A missing or blank device name falls back to "Wifi Device".
                            val name = wifi.status.value?.deviceName?.ifBlank { null } ?: "Wifi Device"
                            _events.emit(BleEvent.Discovered(BleDevice(ADDRESS, name, rssi = 0, framework = ScannerFramework.WIFI)))
                            _events.emit(BleEvent.StateChanged(ADDRESS, ConnectionState.READY))
                        }
                        // Listed but unreachable keeps the device shown as disconnected without
                        // emitting Removed.
                        listed -> _events.emit(
                            BleEvent.StateChanged(ADDRESS, ConnectionState.DISCONNECTED, "Wi-Fi device does not answer")
                        )
                        // Removed is emitted only after an earlier listed state, so an initial
                        // unlisted pair emits nothing.
                        wasListed -> {
                            wasListed = false
                            closeBridge()
                            _events.emit(BleEvent.StateChanged(ADDRESS, ConnectionState.DISCONNECTED))
                            _events.emit(BleEvent.Removed(ADDRESS))
                        }
                    }
                }
        }
        scope.launch {
            // One consumer sends commands strictly one after another, in queue order.
            for (command in queue) {
                if (bridgeAvailable && sendOverBridge(command)) {
                    synchronized(lock) { waiting.remove(command) }
                } else {
                    sendOverFlex(command)
                }
            }
        }
        scope.launch {
            // Close the bridge after IDLE_CLOSE_MS without traffic; the next
            // command reopens it.
            while (isActive) {
                delay(2_000)
                // Checked every 2 s, so the bridge closes 20 to 22 s after the last traffic.
                if (socket != null && System.currentTimeMillis() - lastTraffic > IDLE_CLOSE_MS) {
                    Log.d(TAG, "bridge idle, closed")
                    closeBridge()
                }
            }
        }
    }

    /**
     * Only read and written inside the status collector.
     */
    private var wasListed = false
}

package co.uk.pellaren.smartconfig.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import co.uk.pellaren.smartconfig.settings.AppSettings
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Client for the device's setup hotspot.
 *
 * The hotspot is *adopted* from a read-only /status probe, after which the
 * device status is polled and Wi-Fi / cloud operations are driven over the
 * hotspot network. Commands can also be run through /flex ([flex]), and a raw
 * authenticated socket to the device can be opened with [openBridge].
 */
class WifiDeviceManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val gson = Gson()

    /** "Remember for next time" SSID → password store for networks the device joined. */
    val credentials = WifiCredentialStore(context.applicationContext)

    /** Hotspot network set by the caller; preferred for all device traffic when present. */
    @Volatile var hotspotNetwork: Network? = null

    private val _status = MutableStateFlow<WifiStatus?>(null)
    val status: StateFlow<WifiStatus?> = _status.asStateFlow()

    /** The hotspot has been adopted through a successful /status probe. */
    private val _isListed = MutableStateFlow(false)
    val isListed: StateFlow<Boolean> = _isListed.asStateFlow()

    private val _isReachable = MutableStateFlow(false)
    val isReachable: StateFlow<Boolean> = _isReachable.asStateFlow()

    private val _wifiOperation = MutableStateFlow<WifiOperation>(WifiOperation.Idle)
    val wifiOperation: StateFlow<WifiOperation> = _wifiOperation.asStateFlow()

    private val _cloudOperation = MutableStateFlow<WifiOperation>(WifiOperation.Idle)
    val cloudOperation: StateFlow<WifiOperation> = _cloudOperation.asStateFlow()

    /** User dismissed a terminal state. */
    fun clearWifiOperation() {
        _wifiOperation.value = WifiOperation.Idle
    }
    fun clearCloudOperation() {
        _cloudOperation.value = WifiOperation.Idle
    }

    // Pending operations are evaluated from the confirmed /status stream, not
    // from POST-handler status codes.
    private var pendingWifi: PendingWifi? = null
    private var pendingCloud: PendingCloud? = null
    private var consecutiveFailures = 0
    private var graceUntil = 0L
    private var pollJob: Job? = null

    // ─── adoption ───────────────────────────────────────────────────────────

    /** Phone is (probably) joined to a SmartConfig hotspot - verify by /status. */
    suspend fun probeAndAdopt(): Boolean {
        val s = fetchStatus(timeoutMs = 2000) ?: return false
        _status.value = s
        _isReachable.value = true
        _isListed.value = true
        consecutiveFailures = 0
        startPolling()
        return true
    }

    fun disconnect() {
        pollJob?.cancel()
        pollJob = null
        pendingWifi = null
        pendingCloud = null
        _wifiOperation.value = WifiOperation.Idle
        _cloudOperation.value = WifiOperation.Idle
        _status.value = null
        _isListed.value = false
        _isReachable.value = false
        WifiHotspot.release(this)
    }

    private fun startPolling() {
        if (pollJob != null) return
        pollJob = scope.launch {
            while (isActive) {
                delay(POLL_MS)
                pollOnce()
            }
        }
    }

    private suspend fun pollOnce() {
        if (!_isListed.value) return
        val s = fetchStatus(timeoutMs = 2500)
        if (s != null) {
            consecutiveFailures = 0
            _isReachable.value = true
            _status.value = s
            evaluatePending(s)
        } else {
            consecutiveFailures += 1
            // Only drop reachability after repeated failures outside the grace window.
            if (now() > graceUntil && consecutiveFailures > 6) _isReachable.value = false
            // Within the grace window a failed poll is expected while the device switches networks.
            if (pendingWifi != null && now() < graceUntil) {
                _wifiOperation.emit(WifiOperation.Working("Device is re-aligning its Wi-Fi radio..."))
            }
        }
    }

    private fun now(): Long = System.currentTimeMillis()

    /** Confirmed device status drives any pending operation. */
    private fun evaluatePending(s: WifiStatus) {
        pendingWifi?.let { op ->
            val t = (now() - op.started) / 1000.0
            val adopted = if (s.ssid != null) s.ssid == op.ssid else t > 5
            when {
                s.status == "STATUS_ERROR_SSID" || s.status == "STATUS_ERROR_AUTH" -> {
                    if (t > 3) {
                        _wifiOperation.value = WifiOperation.Failure(s.message ?: "The device could not connect to the router.")
                        pendingWifi = null
                    }
                }
                s.status in WifiStatus.ROUTER_OK -> if (adopted) {
                    _wifiOperation.value = WifiOperation.Success("Connected to ${op.ssid}")
                    credentials.remember(op.ssid, op.password)
                    pendingWifi = null
                }
                else -> {
                    _wifiOperation.value = WifiOperation.Working("Device is connecting to ${op.ssid}...")
                }
            }
            if (pendingWifi != null && t > 90) {
                _wifiOperation.value = WifiOperation.Failure("Timed out: the device did not report a connection to ${op.ssid}.")
                pendingWifi = null
            }
        }
        pendingCloud?.let { op ->
            val t = (now() - op.started) / 1000.0
            when {
                s.mode == op.mode.raw && s.cloudConnected -> {
                    _cloudOperation.value = WifiOperation.Success("Connected to ${op.mode.shortLabel}")
                    pendingCloud = null
                }
                t > 45 -> {
                    _cloudOperation.value = WifiOperation.Failure("Not connected to ${op.mode.shortLabel}: ${s.message.orEmpty().ifEmpty { "no connection yet" }}")
                    pendingCloud = null
                }
                else -> {
                    _cloudOperation.value = WifiOperation.Working("Connecting to ${op.mode.shortLabel}...")
                }
            }
        }
    }

    // ─── transport ──────────────────────────────────────────────────────────

    /** The adopted hotspot network, or else the first Wi-Fi network. */
    private fun wifiNetwork(): Network? {
        hotspotNetwork?.let { return it }
        return cm.allNetworks.firstOrNull { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    private class Reply(val code: Int, val body: String)

    /** One HTTP request to the device; null = no network or the request failed. */
    private suspend fun request(
        path: String,
        method: String,
        form: List<Pair<String, String>>?,
        timeoutMs: Int,
    ): Reply? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val network = wifiNetwork() ?: return@withContext null
            // Opened on the Wi-Fi network itself rather than the default route.
            conn = (network.openConnection(URL("http://${AppSettings.wifiModuleAddress(context)}/$path")) as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("X-SC-Security-Key", SECURITY_KEY)
                if (form != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.use { it.write(formBody(form).toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            Reply(code, body)
        } catch (e: Exception) {
            Log.d(TAG, "$method /$path failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private suspend fun fetchStatus(timeoutMs: Int): WifiStatus? {
        val reply = request("status", "GET", null, timeoutMs) ?: return null
        if (reply.code != 200) return null
        return try {
            gson.fromJson(reply.body, WifiStatus::class.java)?.takeIf { it.status.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * POST an operation; returns an error message, or null when the device accepted.
     * Acceptance alone does not complete the operation - it is complete only
     * when /status confirms it.
     */
    private suspend fun post(path: String, form: List<Pair<String, String>>? = null): String? {
        val reply = request(path, "POST", form.orEmpty(), timeoutMs = 6000)
            ?: return "No connection to the device. Check that the phone is on the device Wi-Fi hotspot."
        return when (reply.code) {
            200 -> null
            409 -> reply.body.ifEmpty { "Not possible in the current state." }
            400 -> reply.body.ifEmpty { "The device rejected the settings." }
            401 -> "The device rejected the request (security key)."
            else -> "Unexpected reply from the device (${reply.code})."
        }
    }

    // ─── serialized /flex RPC ────────────────────────────────────────────────

    private fun parseFlex(body: String): FlexState? = try {
        gson.fromJson(body, FlexState::class.java)
    } catch (_: Exception) {
        null
    }

    /**
     * Runs one command through the device's /flex endpoint.
     *
     * `POST /flex {cmd}` is retried while the device is busy (409); a 200 or
     * 202 reply carries the seq of the issued command. `GET /flex` is then
     * polled until the state for that seq is "done" or "failed".
     * Returns the command reply without a trailing '#', or null on failure or
     * when [FLEX_TOTAL_MS] runs out.
     */
    suspend fun flex(command: String): String? {
        val deadline = now() + FLEX_TOTAL_MS
        // Issue when idle (200/202) or wait out a busy slot (409).
        var issuedSeq = -1L
        while (issuedSeq < 0) {
            if (now() >= deadline) return null
            val sub = request("flex", "POST", listOf("cmd" to command), 3000) ?: return null
            when (sub.code) {
                200, 202 -> issuedSeq = (parseFlex(sub.body) ?: return null).seq
                409 -> delay(FLEX_POLL_MS)
                else -> {
                    Log.d(TAG, "flex rejected: ${sub.code} ${sub.body}")
                    return null
                }
            }
        }
        // Poll until the state reports OUR seq (never trust a stale state).
        while (now() < deadline) {
            delay(FLEX_POLL_MS)
            val s = request("flex", "GET", null, 3000)
            val st = if (s != null && s.code == 200) parseFlex(s.body) else null
            if (st != null && st.seq == issuedSeq) {
                when (st.state) {
                    "done" -> return st.reply.trim().removeSuffix("#")
                    "failed" -> return null
                }
            }
        }
        return null
    }

    /**
     * Opens a socket to the device on [port], sends the security key line and
     * waits for a one-line "OK" (bounded by [BRIDGE_OK_TIMEOUT_MS]).
     * The caller owns the returned socket and must close it.
     */
    suspend fun openBridge(port: Int): Socket? = withContext(Dispatchers.IO) {
        val network = wifiNetwork() ?: return@withContext null
        val sock = network.socketFactory.createSocket()
        try {
            sock.tcpNoDelay = true
            sock.keepAlive = true
            sock.connect(InetSocketAddress(AppSettings.wifiModuleAddress(context).substringBefore(':'), port), 3000)
            sock.soTimeout = BRIDGE_OK_TIMEOUT_MS
            sock.getOutputStream().apply {
                write("$SECURITY_KEY\n".toByteArray(Charsets.UTF_8))
                flush()
            }
            val line = StringBuilder()
            val input = sock.getInputStream()
            while (true) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                line.append(c.toChar())
            }
            if (line.toString().trim() != "OK") {
                Log.d(TAG, "bridge refused: ${line.toString().trim()}")
                sock.close()
                return@withContext null
            }
            // Handshake done: reads on the bridge block without a timeout.
            sock.soTimeout = 0
            sock
        } catch (e: Exception) {
            Log.d(TAG, "bridge open failed: ${e.message}")
            try {
                sock.close()
            } catch (_: Exception) {
            }
            null
        }
    }

    // ─── high-level operations ───────────────────────────────────────────────

    /** @throws nothing: errors land in [wifiOperation]. */
    suspend fun submitWifi(ssid: String, password: String) {
        _wifiOperation.emit(WifiOperation.Working("Sending credentials..."))
        val error = post("", listOf("ssid" to ssid, "password" to password))
        if (error == null) {
            graceUntil = now() + 6000
            consecutiveFailures = 0
            pendingWifi = PendingWifi(ssid, password, now())
            _wifiOperation.emit(WifiOperation.Working("Device is connecting to $ssid..."))
        } else {
            pendingWifi = null
            _wifiOperation.emit(WifiOperation.Failure(error))
        }
    }

    suspend fun submitCloud(mode: WifiCloudMode, params: List<Pair<String, String>>) {
        _cloudOperation.emit(WifiOperation.Working("Saving cloud settings..."))
        val error = post("config", listOf("mode" to mode.raw) + params)
        if (error == null) {
            pendingCloud = PendingCloud(mode, now())
            _cloudOperation.emit(WifiOperation.Working("Connecting to ${mode.shortLabel}..."))
        } else {
            pendingCloud = null
            _cloudOperation.emit(WifiOperation.Failure(error))
        }
    }

    suspend fun restartDevice(): String? {
        val error = post("restart")
        if (error == null) graceUntil = now() + 15000
        return error
    }

    /** `/flex` state snapshot, keyed by the seq of the issued command. */
    private class FlexState(val seq: Long = -1, val state: String = "", val reply: String = "")

    private class PendingWifi(val ssid: String, val password: String, val started: Long)
    private class PendingCloud(val mode: WifiCloudMode, val started: Long)

    companion object {
        const val BASE_URL = "http://172.30.42.1"
        private const val SECURITY_KEY = "<SECURITY_KEY>"
        private const val POLL_MS = 3000L
        private const val BRIDGE_OK_TIMEOUT_MS = 9000 // bridge handshake read timeout
        private const val FLEX_POLL_MS = 250L         // /flex retry and state polling interval
        private const val FLEX_TOTAL_MS = 20000L      // overall budget for one /flex command
        private const val TAG = "WifiDevice"

        fun formBody(params: List<Pair<String, String>>): String =
            params.joinToString("&") { (k, v) -> "$k=${encode(v)}" }

        // Percent-encodes every UTF-8 byte outside the unreserved set.
        private fun encode(v: String): String {
            val sb = StringBuilder()
            for (b in v.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xFF
                val ch = c.toChar()
                if (ch in UNRESERVED) sb.append(ch) else sb.append('%').append("%02X".format(c))
            }
            return sb.toString()
        }

        private const val UNRESERVED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
    }

}

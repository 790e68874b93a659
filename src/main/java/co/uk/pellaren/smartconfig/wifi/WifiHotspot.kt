package co.uk.pellaren.smartconfig.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Joins the module's own WPA2 hotspot (`Pellaren_xCR1_<suffix>`) from the app.
 *
 * On Android 10+ the app requests the network itself via [WifiNetworkSpecifier]
 * and [ConnectivityManager.requestNetwork], without requiring Internet access,
 * and hands the joined network to [WifiDeviceManager].
 *
 * Below API 29 there is no specifier API; [canJoinFromApp] reports false and the
 * join state tells the user to join the hotspot from the phone's Wi-Fi
 * settings instead.
 */
object WifiHotspot {

    private const val TAG = "WifiHotspot"

    /** The module's hotspot SSID prefix. */
    const val SSID_PREFIX = "Pellaren_xCR1_"

    /** Prefix + suffix → the exact hotspot SSID. */
    fun ssidFor(suffix: String): String = SSID_PREFIX + suffix.uppercase()

    /** The hotspot password: `iOT_` + the same suffix. */
    fun passwordFor(suffix: String): String = "iOT_" + suffix.uppercase()

    /**
     * An SSID without the prefix comes back unchanged.
     */
    fun suffixOf(ssid: String): String = ssid.removePrefix(SSID_PREFIX)

    /**
     * Exactly six hex digits after trimming, in either case; "a1b2c3" passes, and ssidFor and
     * passwordFor turn it into "Pellaren_xCR1_A1B2C3" and "iOT_A1B2C3".
     */
    fun isValidSuffix(text: String): Boolean = text.trim().matches(Regex("^[0-9A-Fa-f]{6}$"))

    /**
     * True when the OS lets THIS app join the hotspot itself (API 29+). Below
     * that the hotspot must be joined from the phone's Wi-Fi settings.
     */
    val canJoinFromApp: Boolean get() = Build.VERSION.SDK_INT >= 29

    // MARK: Scan

    /**
     * Wi-Fi SSIDs that look like a module hotspot, de-duplicated and sorted.
     * Returns an empty list when scanning is not permitted.
     */
    fun scan(context: Context): List<String> = try {
        val app = context.applicationContext
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.startScan()
        // scanResults gives the latest results the system holds, which may be older than the scan
        // just started.
        wifi.scanResults
            .map { it.SSID.orEmpty() }
            .filter { it.startsWith(SSID_PREFIX) && isValidSuffix(suffixOf(it)) }
            .distinct()
            .sorted()
    } catch (e: SecurityException) {
        Log.w(TAG, "scan not allowed: ${e.message}")
        emptyList()
    }

    // MARK: Join

    private val _join = MutableStateFlow<HotspotJoin>(HotspotJoin.Idle)
    val join: StateFlow<HotspotJoin> = _join.asStateFlow()

    // Held so the join request can be released later.
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var connectivity: ConnectivityManager? = null

    /**
     * Ask the OS to join [ssid] with its password. Below API 29 this only
     * reports a failure telling the user to join from the Wi-Fi settings.
     */
    fun join(context: Context, manager: WifiDeviceManager, ssid: String) {
        if (!canJoinFromApp) {
            // No request is made here; the message carries the password so the user can join by
            // hand.
            _join.value = HotspotJoin.Failed(
                "Join $ssid in the phone's Wi-Fi settings (password ${passwordFor(suffixOf(ssid))}), then come back."
            )
            return
        }
        // Unregisters any earlier callback and resets the state to Idle before it becomes Joining,
        // so only one request is held at a time.
        release(manager) // drop any previous request

        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity = cm

        _join.value = HotspotJoin.Joining(ssid)

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(passwordFor(suffixOf(ssid)))
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // Internet access not required
            .setNetworkSpecifier(specifier)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Joined $ssid")
                // Hand the hotspot network to the device manager.
                manager.hotspotNetwork = network
                _join.value = HotspotJoin.Joined(ssid)
            }

            override fun onUnavailable() {
                _join.value = HotspotJoin.Failed("Could not join $ssid. Is the module powered and in range?")
            }

            override fun onLost(network: Network) {
                // Clear the manager's network only if it is still the one that was lost, so a
                // network handed over by a later join is kept.
                if (manager.hotspotNetwork == network) manager.hotspotNetwork = null
            }
        }
        callback = cb

        try {
            // onUnavailable fires if the network isn't joined within the timeout.
            cm.requestNetwork(request, cb, JOIN_TIMEOUT_MS)
        } catch (e: Exception) {
            // Clearing the callback stops a later release from unregistering a callback that was
            // never registered.
            callback = null
            _join.value = HotspotJoin.Failed("Could not start joining the hotspot: ${e.message}")
        }
    }

    /** Drop the join request and clear the hotspot network. */
    fun release(manager: WifiDeviceManager) {
        val cb = callback
        if (cb != null) {
            // Unregistering a callback the system no longer holds throws IllegalArgumentException;
            // ignoring it lets release still clear the state.
            try { connectivity?.unregisterNetworkCallback(cb) } catch (_: IllegalArgumentException) { /* already gone */ }
        }
        callback = null
        manager.hotspotNetwork = null
        _join.value = HotspotJoin.Idle
    }

    /** Clear a failed join back to idle. */
    fun resetJoin() {
        // Joining and Joined are left as they are; only a failure is cleared.
        if (_join.value is HotspotJoin.Failed) _join.value = HotspotJoin.Idle
    }

    /**
     * Thirty seconds, given to requestNetwork in milliseconds.
     */
    private const val JOIN_TIMEOUT_MS = 30_000
}

// Stand-in for the phone's Wi-Fi radio (the phone's part, not the app's): a ConnectivityManager shadow that answers
// the app's network requests as the phone would, and the scan results that WifiManager reports.
//  - Hotspots in range ([inRange]) show in WifiManager.getScanResults with their SSID.
//  - A request for a Wi-Fi network with a WifiNetworkSpecifier joins the hotspot in range whose SSID and WPA2
//    passphrase it names: onAvailable(network) comes later on the main looper, the network being a new Wi-Fi
//    network of the phone. No such hotspot (or a wrong passphrase): onUnavailable when the request's timeout ends.
// Registered in src/test/resources/robolectric.properties; a callback unregistered meanwhile hears nothing.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

@Implements(ConnectivityManager::class)
class WifiRadio : ShadowConnectivityManager() {

    @Implementation
    override fun requestNetwork(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, cb, timeoutMs)
        val spec = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        val ssid = spec.ssidPatternMatcher.path
        val passphrase = spec.wifiConfiguration.preSharedKey?.removeSurrounding("\"")
        val hotspot = hotspots.firstOrNull { it.ssid == ssid && it.passphrase == passphrase }
        val main = Handler(Looper.getMainLooper())
        if (hotspot == null) {
            main.postDelayed({ if (cb in networkCallbacks) cb.onUnavailable() }, timeoutMs.toLong())
            return
        }
        main.postDelayed({
            if (cb !in networkCallbacks) return@postDelayed
            val network = ShadowNetwork.newInstance(nextNetworkId++)
            addNetwork(network, null)
            setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
            cb.onAvailable(network)
        }, JOIN_MS)
    }

    /** A hotspot as the radio sees it. */
    interface Hotspot {
        val ssid: String
        val passphrase: String
    }

    companion object {
        private const val JOIN_MS = 1500L
        private val hotspots = CopyOnWriteArrayList<Hotspot>()
        private var nextNetworkId = 100

        /** [hotspot] comes in range: it can be joined and shows in the scan results. */
        fun inRange(hotspot: Hotspot) {
            hotspots += hotspot
            publish()
        }

        /** [hotspot] is out of range (switched off). */
        fun outOfRange(hotspot: Hotspot) {
            hotspots -= hotspot
            publish()
        }

        private fun publish() {
            val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
            shadowOf(wifi).setScanResults(hotspots.map { h ->
                ScanResult().apply {
                    SSID = h.ssid
                    BSSID = "02:00:00:00:%02x:01".format(hotspots.indexOf(h))
                    capabilities = "[WPA2-PSK-CCMP][ESS]"
                    level = -48
                    frequency = 2437
                }
            })
        }
    }
}

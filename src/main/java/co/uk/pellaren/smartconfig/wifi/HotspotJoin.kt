package co.uk.pellaren.smartconfig.wifi

/** State of the app's request to join a module hotspot ([WifiHotspot.join]). */
sealed interface HotspotJoin {
    data object Idle : HotspotJoin
    data class Joining(val ssid: String) : HotspotJoin
    data class Joined(val ssid: String) : HotspotJoin
    data class Failed(val message: String) : HotspotJoin
}

/*
 * Closed set of notifications a transport publishes on its events flow; Discovered carries a whole
 * BleDevice, AdapterChanged carries only the adapter's enabled flag, and every other case names
 * its device by address string.
 */
package co.uk.pellaren.smartconfig.ble

/** Events emitted by a [BleTransport]. */
sealed interface BleEvent {
    data class Discovered(val device: BleDevice) : BleEvent
    data class Removed(val address: String) : BleEvent
    data class RssiChanged(val address: String, val rssi: Int) : BleEvent
    data class StateChanged(
        val address: String,
        val state: ConnectionState,
        val message: String? = null,
    ) : BleEvent
    data class DataReceived(val address: String, val text: String) : BleEvent
    data class AdapterChanged(val enabled: Boolean) : BleEvent
}

/*
 * Immutable record of one peripheral found by a scan, with defaults describing a device that is
 * disconnected and not yet read.
 */
package co.uk.pellaren.smartconfig.ble

import co.uk.pellaren.smartconfig.profile.ProfileMatch

data class BleDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val framework: ScannerFramework,
    val state: ConnectionState = ConnectionState.DISCONNECTED,
    val deviceType: String = "",
    val firmware: Int? = null,
    val reading: Boolean = false,
    val readFailed: Boolean = false,
    val profile: ProfileMatch? = null,
) {
    /**
     * READY also counts as connected, not just CONNECTED.
     */
    val isConnected: Boolean
        get() = state == ConnectionState.CONNECTED || state == ConnectionState.READY
}

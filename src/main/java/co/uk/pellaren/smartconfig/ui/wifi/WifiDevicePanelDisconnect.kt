package co.uk.pellaren.smartconfig.ui.wifi

import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/**
 * Disconnects from the device.
 */
internal class WifiDevicePanelDisconnect(private val wifi: WifiDeviceManager) : () -> Unit {
    /**
     * Drops the link to the device.
     */
    override fun invoke() {
        // Runs directly on the calling thread, unlike submit, which launches a coroutine.
        wifi.disconnect()
    }
}

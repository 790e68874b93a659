package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.DisposableEffectResult

import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiOperation

/** Clears a terminal (`Success`) operation result when the credentials screen is disposed. */
internal class WifiCredentialsDisposeEffect(private val wifi: WifiDeviceManager) : DisposableEffectResult {
    /** Clears a terminal `Success` result when the screen is disposed. */
    override fun dispose() {
        // Only a Success result is cleared on disposal; every other operation state is left
        // untouched.
        if (wifi.wifiOperation.value is WifiOperation.Success) wifi.clearWifiOperation()
    }
}

package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Send the credentials to the device. */
internal class WifiCredentialsSubmitAction(
    private val scope: CoroutineScope,
    private val wifi: WifiDeviceManager,
    private val ssid: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    /** Sends the credentials to the device. */
    override fun invoke() {
        // Only the SSID is trimmed. Both fields are read when the coroutine starts, not at the
        // moment of the click.
        scope.launch { wifi.submitWifi(ssid.value.trim(), password.value) }
    }
}

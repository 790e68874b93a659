package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/** Fill the fields from the last-known SSID and its stored password. */
internal class WifiCredentialsLastSsidAction(
    private val last: String,
    private val wifi: WifiDeviceManager,
    private val ssid: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    /** Fills both fields from the last-known SSID and its stored password. */
    override fun invoke() {
        ssid.value = last
        // With no stored password for this SSID, the password field keeps whatever text it already
        // held.
        wifi.credentials.password(last)?.let { password.value = it }
    }
}

package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/** SSID edits also autofill a known network's saved password. */
internal class WifiCredentialsSsidChange(
    private val wifi: WifiDeviceManager,
    private val ssid: MutableState<String>,
    private val password: MutableState<String>,
) : (String) -> Unit {
    /**
     * Updates the SSID field and autofills its saved password when the typed
     * SSID is known.
     */
    override fun invoke(it: String) {
        ssid.value = it
        // The field keeps the raw text, but the lookup uses the trimmed SSID; no match leaves the
        // password untouched.
        wifi.credentials.password(it.trim())?.let { pw -> password.value = pw }
    }
}

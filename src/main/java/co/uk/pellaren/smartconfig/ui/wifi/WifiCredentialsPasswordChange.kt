package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

/** Records edits to the password field. */
internal class WifiCredentialsPasswordChange(private val password: MutableState<String>) : (String) -> Unit {
    /**
     * Updates the password field.
     */
    override fun invoke(it: String) {
        // Not trimmed, unlike the SSID; submit also sends it untrimmed.
        password.value = it
    }
}

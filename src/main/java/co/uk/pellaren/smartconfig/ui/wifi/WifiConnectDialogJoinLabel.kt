package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import co.uk.pellaren.smartconfig.wifi.WifiHotspot

/** `Join <ssid>` button label in [WifiConnectDialog]. */
internal class WifiConnectDialogJoinLabel(private val manualId: MutableState<String>) {
    /** Composes the label from the SSID for the trimmed manual ID. */
    @Composable
    operator fun invoke() {
        // The ID is trimmed first, so spaces typed around it do not change the label.
        Text(text = "Join ${WifiHotspot.ssidFor(manualId.value.trim())}")
    }
}

package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** `Use Last SSID (<ssid>)` button label. */
internal class WifiCredentialsLastSsidLabel(private val last: String) {
    /** Composes the label, naming the last-known SSID. */
    @Composable
    operator fun invoke() {
        // The SSID is shown exactly as stored, untrimmed, inside parentheses.
        Text(text = "Use Last SSID ($last)", fontSize = 12.sp)
    }
}

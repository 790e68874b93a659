/*
 * Composable label that reads the status state on each composition, so the text follows status
 * changes.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import co.uk.pellaren.smartconfig.wifi.WifiStatus

internal class PasswordLabel(private val statusState: State<WifiStatus?>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val status = statusState.value
        // A null status, or one without a stored password, both give the plain "Password" label.
        Text(if (status?.mqttHasPassword == true) "Password (unchanged)" else "Password")
    }
}

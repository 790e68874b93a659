package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Show/Hide toggle for the password field. */
internal class WifiCredentialsToggleButton(private val show: MutableState<Boolean>) {
    /** Composes the toggle, labelled by the password's current visibility. */
    @Composable
    operator fun invoke() {
        TextButton(onClick = { show.value = !show.value }) {
            // The label names the action, not the state: while the password is shown the button
            // reads Hide.
            Text(text = if (show.value) "Hide" else "Show", fontSize = 12.sp)
        }
    }
}

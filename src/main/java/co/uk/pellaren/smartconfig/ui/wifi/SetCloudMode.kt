/*
 * Callback for one mode option: the mode is fixed at construction, and invoking it writes that
 * mode into the shared mode state.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.wifi.WifiCloudMode

internal class SetCloudMode(private val mode: WifiCloudMode, private val modeState: MutableState<WifiCloudMode>) : () -> Unit {
    override fun invoke() { modeState.value = mode }
}

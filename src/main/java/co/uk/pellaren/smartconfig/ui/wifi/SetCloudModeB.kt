package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.wifi.WifiCloudMode

/**
 * Same as SetCloudModeA: writes its fixed mode into the shared state.
 */
internal class SetCloudModeB(private val mode: WifiCloudMode, private val modeState: MutableState<WifiCloudMode>) : () -> Unit {
    override fun invoke() { modeState.value = mode }
}

/*
 * Packages the whole cloud settings form as a no-argument click callback. Each field lives in its
 * own Compose state holder, and invoking the callback hands every holder, plus the manager, to the
 * save extension on the given scope.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import co.uk.pellaren.smartconfig.wifi.WifiCloudMode
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Status is the only read-only holder; the other form values are passed as mutable holders, so
 * save can both read and write them.
 */
internal class SaveAction(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val modeState: MutableState<WifiCloudMode>,
    private val pellarenTlsState: MutableState<Boolean>,
    private val tbHostState: MutableState<String>,
    private val tbPortState: MutableState<String>,
    private val tbTlsState: MutableState<Boolean>,
    private val tbTokenState: MutableState<String>,
    private val statusState: State<WifiStatus?>,
    private val mqttHostState: MutableState<String>,
    private val mqttPortState: MutableState<String>,
    private val topicPrefixState: MutableState<String>,
    private val mqttTlsState: MutableState<Boolean>,
    private val mqttUserState: MutableState<String>,
    private val mqttPassState: MutableState<String>,
    private val wifi: WifiDeviceManager,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not their values, so nothing is snapshotted when the
        // action is built; save sees whatever the fields contain at the moment of invocation, and
        // repeated invocations each forward again.
        scope.save(
            errorState = errorState,
            modeState = modeState,
            pellarenTlsState = pellarenTlsState,
            tbHostState = tbHostState,
            tbPortState = tbPortState,
            tbTlsState = tbTlsState,
            tbTokenState = tbTokenState,
            statusState = statusState,
            mqttHostState = mqttHostState,
            mqttPortState = mqttPortState,
            topicPrefixState = topicPrefixState,
            mqttTlsState = mqttTlsState,
            mqttUserState = mqttUserState,
            mqttPassState = mqttPassState,
            wifi = wifi,
        )
    }
}

/*
 * Serves as a Compose DisposableEffect result: on disposal it clears the manager's cloud operation
 * only if that operation ended in Success, leaving other states untouched.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.DisposableEffectResult
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiOperation

class CloudOperationDisposer(
    private val wifi: WifiDeviceManager,
) : DisposableEffectResult {
    override fun dispose() {
        if (wifi.cloudOperation.value is WifiOperation.Success) {
            wifi.clearCloudOperation()
        }
    }
}

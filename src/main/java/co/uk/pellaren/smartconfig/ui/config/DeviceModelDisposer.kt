/*
 * Compose dispose result that stops the device model's page when its effect leaves composition.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.DisposableEffectResult
import co.uk.pellaren.smartconfig.device.DeviceModel

class DeviceModelDisposer(private val model: DeviceModel) : DisposableEffectResult {
    override fun dispose() = model.stopPage()
}

/*
 * Text-field change handler storing each password edit, as typed, in shared state.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetMqttPass(private val mqttPassState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { mqttPassState.value = value }
}

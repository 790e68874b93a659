/*
 * Text-field change handler that replaces the shared MQTT host state with each edit.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetMqttHost(private val mqttHostState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { mqttHostState.value = value }
}

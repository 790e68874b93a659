/*
 * Text-field change handler that replaces the shared user-name state with each edit.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetMqttUser(private val mqttUserState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { mqttUserState.value = value }
}

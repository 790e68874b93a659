/*
 * Validates and submits the Wi-Fi module's cloud form, and switches the broker port when TLS is
 * toggled. save reads the selected mode and picks that mode's host and port fields. It writes the
 * first problem found, or null, into errorState, and stops if there is one. Otherwise it builds
 * the key/value list for that mode and hands it to the manager in a new coroutine of the caller's
 * scope.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import co.uk.pellaren.smartconfig.wifi.WifiCloudMode
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks the cloud form and sends it for the selected mode; the device's confirmation shows in
 * [WifiDeviceManager.cloudOperation]. An empty password or token is left out, so the device keeps
 * the one it holds.
 */
internal fun CoroutineScope.save(
    errorState: MutableState<String?>,
    modeState: MutableState<WifiCloudMode>,
    pellarenTlsState: MutableState<Boolean>,
    tbHostState: MutableState<String>,
    tbPortState: MutableState<String>,
    tbTlsState: MutableState<Boolean>,
    tbTokenState: MutableState<String>,
    statusState: State<WifiStatus?>,
    mqttHostState: MutableState<String>,
    mqttPortState: MutableState<String>,
    topicPrefixState: MutableState<String>,
    mqttTlsState: MutableState<Boolean>,
    mqttUserState: MutableState<String>,
    mqttPassState: MutableState<String>,
    wifi: WifiDeviceManager,
) {
    val mode = modeState.value
    val mqtt = mode == WifiCloudMode.MQTT
    val host = (if (mqtt) mqttHostState.value else tbHostState.value).trim()
    val port = (if (mqtt) mqttPortState.value else tbPortState.value).trim().toIntOrNull()
    val status = statusState.value
    errorState.value = when {
        host.isEmpty() -> "Enter the host."
        // A port that is not a number, such as "abc", gives null and this message, as do "0" and
        // "70000"; "8883" passes.
        port == null || port !in 1..65535 -> "Enter a port from 1 to 65535."
        // A blank token is allowed only when the status says the module already holds one; a null
        // status counts as no token.
        !mqtt && tbTokenState.value.isBlank() && status?.tbHasAccessToken != true -> "Enter the access token."
        else -> null
    }
    if (errorState.value != null) return
    // Only the chosen mode's keys are sent, and the other mode's fields are ignored. The MQTT
    // password is sent untrimmed when not empty, while the token is trimmed first.
    val params = if (mqtt) {
        listOf(
            "mqttHost" to host,
            "mqttPort" to port.toString(),
            "mqttTls" to mqttTlsState.value.toString(),
            "mqttUser" to mqttUserState.value.trim(),
            "topicPrefix" to topicPrefixState.value.trim(),
        ) + listOfNotNull(mqttPassState.value.ifEmpty { null }?.let { "mqttPassword" to it })
    } else {
        listOf(
            "tbHost" to host,
            "tbPort" to port.toString(),
            "tbTls" to tbTlsState.value.toString(),
            "tbPellarenTls" to pellarenTlsState.value.toString(),
        ) + listOfNotNull(tbTokenState.value.trim().ifEmpty { null }?.let { "tbAccessToken" to it })
    }
    launch { wifi.submitCloud(mode, params) }
}

/** The ThingsBoard (MQTT) port for a TLS switch: 1883 becomes 8883 with TLS and back; any other port is kept. */
internal fun flipPort(port: String, tls: Boolean): String = when {
    // Example: tls true with " 1883" gives "8883", and tls true with "8883" keeps "8883" as it is.
    tls && port.trim() == "1883" -> "8883"
    !tls && port.trim() == "8883" -> "1883"
    else -> port
}

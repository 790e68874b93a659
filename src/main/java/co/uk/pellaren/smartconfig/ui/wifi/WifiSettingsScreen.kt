/*
 * Builds the Wi-Fi module's settings screen: three sections in one scrolling column, under a top
 * bar with a back button. The router and cloud sections each hold their own coroutine scope and
 * form state. Each collects the manager's status and its own operation flow, sends through small
 * action objects and shows that operation's progress line. The restart section calls the manager
 * directly and shows its answer. The cloud form is seeded from status only once, at first
 * composition.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import co.uk.pellaren.smartconfig.wifi.WifiCloudMode
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiOperation
import kotlinx.coroutines.launch

/**
 * The module's own settings: the router it joins (remembered passwords, last SSID), its cloud channel (MQTT
 * generic or ThingsBoard) and a restart. Every change is confirmed from the module's /status.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WifiSettingsScreen(wifi: WifiDeviceManager, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { WifiScaffoldTitle("Wi-Fi Module")() },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The sections sit in one verticalScroll column, so none of them can hold a lazy list
            // or fill the max height.
            RouterSection(wifi)
            HorizontalDivider()
            CloudSection(wifi)
            HorizontalDivider()
            RestartSection(wifi)
        }
    }
}

@Composable
private fun RouterSection(wifi: WifiDeviceManager) {
    val scope = rememberCoroutineScope()
    val status = wifi.status.collectAsState().value
    val operation = wifi.wifiOperation.collectAsState().value
    // SSID and password start empty each time and are never filled from status; the last SSID is
    // offered as a button instead.
    val ssid = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    // Keyed on wifi, so the effect is disposed and started again if another manager is passed in.
    DisposableEffect(wifi) { WifiCredentialsDisposeEffect(wifi) }

    Text("Router", style = MaterialTheme.typography.titleMedium)
    // Without a router link, the module's status message shows, or "Not connected" when there is
    // none.
    Text(
        if (status?.routerConnected == true) "Connected to ${status.ssid ?: "the router"}" else status?.message ?: "Not connected",
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
        value = ssid.value,
        onValueChange = WifiCredentialsSsidChange(wifi, ssid, password),
        label = { Text("SSID") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The last-SSID shortcut appears only when the status carries an SSID.
    status?.ssid?.let { last ->
        TextButton(onClick = WifiCredentialsLastSsidAction(last, wifi, ssid, password)) { WifiCredentialsLastSsidLabel(last)() }
    }
    OutlinedTextField(
        value = password.value,
        onValueChange = WifiCredentialsPasswordChange(password),
        label = { Text("Router Password") },
        singleLine = true,
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { WifiCredentialsToggleButton(show)() },
        modifier = Modifier.fillMaxWidth(),
    )
    // Sending needs a non-blank SSID and no router operation in progress. An empty password is
    // allowed.
    Button(
        onClick = WifiCredentialsSubmitAction(scope, wifi, ssid, password),
        enabled = ssid.value.isNotBlank() && operation !is WifiOperation.Working,
    ) { Text("Send To Module") }
    OperationLine(operation)
}

@Composable
private fun CloudSection(wifi: WifiDeviceManager) {
    val scope = rememberCoroutineScope()
    val statusState = wifi.status.collectAsState()
    val status = statusState.value
    val operation = wifi.cloudOperation.collectAsState().value
    // Seeded from the module's cloud mode, or ThingsBoard while status is unknown. remember keeps
    // the first value, so a status that arrives later does not refill these fields.
    val mode = remember { mutableStateOf(status?.cloudMode ?: WifiCloudMode.THINGSBOARD) }
    val tbHost = remember { mutableStateOf(status?.tbHost.orEmpty()) }
    // Both modes default to port 1883 when status has no port.
    val tbPort = remember { mutableStateOf((status?.tbPort ?: 1883).toString()) }
    val tbTls = remember { mutableStateOf(status?.tbTls == true) }
    val pellarenTls = remember { mutableStateOf(status?.tbPellarenTls == true) }
    // Secrets are never read from status. The token and MQTT password start empty, and save leaves
    // them out while empty.
    val tbToken = remember { mutableStateOf("") }
    val mqttHost = remember { mutableStateOf(status?.mqttHost.orEmpty()) }
    val mqttPort = remember { mutableStateOf((status?.mqttPort ?: 1883).toString()) }
    val mqttTls = remember { mutableStateOf(status?.mqttTls == true) }
    val mqttUser = remember { mutableStateOf(status?.mqttUser.orEmpty()) }
    val mqttPass = remember { mutableStateOf("") }
    val topicPrefix = remember { mutableStateOf(status?.topicPrefix.orEmpty()) }
    val showPass = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on wifi, like the router section's effect.
    DisposableEffect(wifi) { CloudOperationDisposer(wifi) }

    Text("Cloud", style = MaterialTheme.typography.titleMedium)
    status?.cloudMode?.let {
        Text("${it.shortLabel}: ${if (status.cloudConnected) "connected" else "not connected"}", style = MaterialTheme.typography.bodySmall)
    }
    // Switching mode keeps both forms' text, since each mode has its own states; only which set
    // shows changes.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(mode.value == WifiCloudMode.MQTT, SetCloudMode(WifiCloudMode.MQTT, mode), { Text("MQTT") })
        FilterChip(mode.value == WifiCloudMode.THINGSBOARD, SetCloudMode(WifiCloudMode.THINGSBOARD, mode), { Text("ThingsBoard") })
    }
    if (mode.value == WifiCloudMode.MQTT) {
        Field("Host", mqttHost.value, SetMqttHost(mqttHost))
        Field("Port", mqttPort.value, { mqttPort.value = it }, KeyboardType.Number)
        // The MQTT TLS switch changes only the flag; the port stays as typed.
        SwitchRow("TLS", mqttTls.value) { mqttTls.value = it }
        Field("User", mqttUser.value, SetMqttUser(mqttUser))
        OutlinedTextField(
            value = mqttPass.value,
            onValueChange = SetMqttPass(mqttPass),
            label = { PasswordLabel(statusState)() },
            singleLine = true,
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { ShowPasswordToggle(showPass)() },
            modifier = Modifier.fillMaxWidth(),
        )
        Field("Topic Prefix", topicPrefix.value, SetTopicPrefix(topicPrefix))
    } else {
        Field("Host", tbHost.value, SetTbHost(tbHost))
        Field("Port", tbPort.value, SetTbPort(tbPort), KeyboardType.Number)
        // The ThingsBoard TLS switch also receives the port state, unlike the MQTT one.
        SwitchRow("TLS", tbTls.value, SetTbTls(tbTls, tbPort))
        SwitchRow("Pellaren TLS", pellarenTls.value, SetPellarenTls(pellarenTls))
        // The label tells whether the module already holds a token. If it does, an empty field
        // keeps that token, matching save's check.
        Field(if (status?.tbHasAccessToken == true) "Access Token (unchanged)" else "Access Token", tbToken.value, SetTbToken(tbToken))
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The arguments are positional, in the same order as save's parameters, which puts topicPrefix
    // before mqttTls; keep them aligned when adding a field. Save is disabled while a cloud
    // operation is Working.
    Button(
        onClick = SaveAction(scope, error, mode, pellarenTls, tbHost, tbPort, tbTls, tbToken, statusState,
            mqttHost, mqttPort, topicPrefix, mqttTls, mqttUser, mqttPass, wifi),
        enabled = operation !is WifiOperation.Working,
    ) { Text("Save Cloud Settings") }
    OperationLine(operation)
}

@Composable
private fun RestartSection(wifi: WifiDeviceManager) {
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf<String?>(null) }
    // A null result from restartDevice shows as the sent message; any returned string is shown as
    // it is.
    OutlinedButton(onClick = {
        scope.launch { result.value = wifi.restartDevice() ?: "Restart sent, the module restarts." }
    }) { Text("Restart Module") }
    result.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Shared one-line, full-width text field with the keyboard type chosen by the caller.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) =
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )

/**
 * The label takes the free width, which pushes the switch to the end of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }

/** A running, confirmed or failed operation, as the module's /status told it. */
@Composable
private fun OperationLine(op: WifiOperation) = when (op) {
    // Idle draws nothing, so the line takes no space until an operation starts.
    WifiOperation.Idle -> Unit
    is WifiOperation.Working -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(op.message, style = MaterialTheme.typography.bodySmall)
    }
    is WifiOperation.Success -> Text(op.message, color = connectedGreen, style = MaterialTheme.typography.bodySmall)
    is WifiOperation.Failure -> Text(op.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

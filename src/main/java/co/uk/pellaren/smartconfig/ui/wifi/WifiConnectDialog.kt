/*
 * Shows a dialog for reaching the Wi-Fi module in three ways: pick a scanned hotspot, type a
 * module ID, or join by hand in the phone's settings. Joins go through WifiHotspot, whose join
 * flow is collected here. When the flow reports Joined, adopt probes the manager and closes the
 * dialog on success or shows an error. The Connect button runs the same adopt on demand, for a
 * network joined outside the app.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.wifi.HotspotJoin
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager
import co.uk.pellaren.smartconfig.wifi.WifiHotspot
import kotlinx.coroutines.launch

/**
 * "Connect To Wifi": join a module hotspot from the scan list or by its 6-hex module ID, or join it
 * in the phone's Wi-Fi settings and tap Connect. The module is adopted from /status; the dialog
 * closes once it is.
 */
@Composable
fun WifiConnectDialog(wifi: WifiDeviceManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Scanned once each time the dialog opens.
    val hotspots = remember { WifiHotspot.scan(context) }
    val join by WifiHotspot.join.collectAsState()
    val manualId = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Clears the old error first, so a retry shows no stale message. When the probe fails, the
    // dialog stays open with the error.
    suspend fun adopt() {
        error = null
        if (wifi.probeAndAdopt()) onDismiss() else error = "No module answers on this Wi-Fi network."
    }
    // A hotspot the app has joined is adopted at once.
    LaunchedEffect(join) { if (join is HotspotJoin.Joined) adopt() }
    // Only a failed join is cleared; a joined hotspot stays held for the module.
    val close = { WifiHotspot.resetJoin(); onDismiss() }

    // Tapping outside, Back and the Close button all go through close.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Connect To Wifi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hotspots.isEmpty()) Text("No module hotspots found.", style = MaterialTheme.typography.bodySmall)
                // Each button starts a join for its SSID. The outcome shows through the join state
                // further down, not from this call.
                hotspots.forEach { ssid ->
                    TextButton(onClick = { WifiHotspot.join(context, wifi, ssid) }) { Text(ssid) }
                }
                OutlinedTextField(
                    value = manualId.value,
                    onValueChange = { manualId.value = it },
                    label = { Text("Module ID (6 hex digits)") },
                    singleLine = true,
                )
                // Enabled only while isValidSuffix accepts the raw text; the SSID is then built
                // from the trimmed ID.
                Button(
                    onClick = { WifiHotspot.join(context, wifi, WifiHotspot.ssidFor(manualId.value.trim())) },
                    enabled = WifiHotspot.isValidSuffix(manualId.value),
                ) { WifiConnectDialogJoinLabel(manualId)() }
                // Join progress line; Idle adds nothing to the column.
                when (val j = join) {
                    is HotspotJoin.Joining -> Text("Joining ${j.ssid}…")
                    is HotspotJoin.Joined -> Text("Joined ${j.ssid}")
                    is HotspotJoin.Failed -> Text(j.message, color = MaterialTheme.colorScheme.error)
                    HotspotJoin.Idle -> Unit
                }
                // Adopt errors are kept apart from join errors, so both can show at once.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { scope.launch { adopt() } }) { Text("Connect") } },
        dismissButton = {
            Row {
                TextButton(onClick = WifiConnectDialogSettingsAction(context)) { Text("Wi-Fi Settings") }
                TextButton(onClick = close) { Text("Close") }
            }
        },
    )
}

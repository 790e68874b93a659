/*
 * Draws the Wi-Fi module's card in the device list, using a frame the connect card also uses.
 * WifiCardFrame collects the manager's status and reachability and lays out the name, status,
 * router, cloud and link lines. When a device is given, it also shows the controller's type,
 * firmware and profile. The caller supplies the button column. WifiDevicePanel fills that column
 * with one state-dependent action button, Wi-Fi Settings and Disconnect, all sized alike by
 * WifiButton.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.profile.ProfileMatch
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import co.uk.pellaren.smartconfig.wifi.WifiDeviceManager

/**
 * The Wi-Fi module in the device list: module status, the controller behind it, Identify / View
 * (its configuration), the module's Wi-Fi settings and Disconnect.
 */
@Composable
fun WifiDevicePanel(
    wifi: WifiDeviceManager,
    device: BleDevice,
    onOpenWifi: () -> Unit,
    onOpenSettings: () -> Unit,
    onIdentify: () -> Unit,
) {
    WifiCardFrame(wifi, device) {
        // Identify and View are enabled only on a READY connection, while Wi-Fi Settings and
        // Disconnect always are.
        val ready = device.state == ConnectionState.READY
        // Order matters here. A read in progress wins over a failed read or a missing profile.
        // View shows only when a profile exists and the last read did not fail.
        when {
            device.reading -> WifiButton(WifiDevicePanelNoop, "Reading…")
            // No profile yet, or no answer: identify again over /flex or the bridge.
            device.readFailed || device.profile == null -> WifiButton(onIdentify, "Identify", ready)
            else -> WifiButton(onOpenSettings, "View", ready)
        }
        WifiButton(onOpenWifi, "Wi-Fi Settings")
        WifiButton(WifiDevicePanelDisconnect(wifi), "Disconnect")
    }
}

/** Card shared by [WifiDevicePanel] and [WifiConnectCard]: module status on the left, [buttons] on the right. */
@Composable
internal fun WifiCardFrame(wifi: WifiDeviceManager, device: BleDevice?, buttons: @Composable ColumnScope.() -> Unit) {
    // Collected here, so every card recomposes when status or reachability changes. Status is null
    // until the module has answered.
    val status = wifi.status.collectAsState().value
    val reachable = wifi.isReachable.collectAsState().value
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                Icons.Filled.Wifi,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = if (reachable) connectedGreen else Color.Gray,
            )
            Column(modifier = Modifier.weight(1f)) {
                // The name falls back from the device's name to the module's non-blank deviceName,
                // then to a fixed label.
                Text(device?.name ?: status?.deviceName?.ifBlank { null } ?: "Wifi Device", style = MaterialTheme.typography.titleMedium)
                WifiLine("Status: ${if (reachable) "Connected" else "Not reachable"}")
                status?.rssi?.let { WifiLine("RSSI: $it") }
                // Shows the module's SSID when connected, or "connected" if the SSID is null.
                WifiLine("Router: ${if (status?.routerConnected == true) status.ssid ?: "connected" else "not connected"}")
                // The cloud line appears only when the status names a mode.
                status?.cloudMode?.let { WifiLine("Cloud: ${it.shortLabel} ${if (status.cloudConnected) "connected" else "not connected"}") }
                // A null status reads as HTTP; the bridge line needs status.bridge to be true.
                WifiLine(if (status?.bridge == true) "Link: TCP bridge" else "Link: HTTP (FlexWrite)")
                if (device != null) {
                    WifiLine("Device type: ${device.deviceType.ifEmpty { "..." }}")
                    device.firmware?.let { WifiLine("Firmware: ${ProfileMatch.fw(it)}") }
                    device.profile?.let {
                        // When the profile status is not ok, its enum name is shown lowercased
                        // with underscores as spaces, in orange. For example, SOME_STATE shows as
                        // "some state".
                        Text(
                            "Profile: ${if (it.status.ok) it.profileName else it.status.name.lowercase().replace('_', ' ')}",
                            color = if (it.status.ok) connectedGreen else Color(0xFFFF9500),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The caller's buttons run in this end-aligned column, so they stack on the right with
            // 8 dp gaps.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = buttons,
            )
        }
    }
}

@Composable
private fun WifiLine(s: String) = Text(s, style = MaterialTheme.typography.labelSmall)

@Composable
internal fun WifiButton(onClick: () -> Unit, label: String, enabled: Boolean = true) {
    // A fixed 112 by 34 dp size with one unwrapped line keeps every card button the same size
    // whatever its label.
    Button(
        onClick = onClick,
        modifier = Modifier.width(112.dp).height(34.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
    ) { Text(label, fontSize = 12.sp, maxLines = 1, softWrap = false) }
}

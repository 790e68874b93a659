/*
 * Draws one card for a Bluetooth device and offers the action that fits its connection state.
 * DevicePanel reads only the device it is given. It shows an icon tinted by connection, a column
 * of text details and a column of two buttons. The caller supplies every callback, and the panel
 * only chooses which one each button calls. PanelButton and PanelText give every button the same
 * size and a single-line label, and statusText turns the connection state into the status line.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.uk.pellaren.smartconfig.R
import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.profile.ProfileMatch
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen

/**
 * Holds no state of its own, so the card changes only when the caller passes a changed device.
 * Callbacks run only from button presses.
 */
@Composable
fun DevicePanel(
    device: BleDevice,
    onConnect: () -> Unit,
    onView: () -> Unit,
    onRetry: () -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon and its tint both depend on isConnected. A connected device gets the
            // Bluetooth-connected drawable in connectedGreen, and any other device gets the plain
            // drawable in gray.
            Image(
                painter = painterResource(
                    if (device.isConnected) R.drawable.baseline_bluetooth_connected_24
                    else R.drawable.baseline_bluetooth_24
                ),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                colorFilter = ColorFilter.tint(if (device.isConnected) connectedGreen else Color.Gray),
            )
            // weight(1f) gives this column all the width left over after the icon and the button
            // column. That keeps the buttons against the right edge whatever the name length.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(device.name, style = MaterialTheme.typography.titleMedium)
                Text("RSSI: ${device.rssi}", style = MaterialTheme.typography.labelSmall)
                Text("Status: ${device.state.statusText()}", style = MaterialTheme.typography.labelSmall)
                Text("Type: ${device.framework.deviceLabel}", style = MaterialTheme.typography.labelSmall)
                // An empty deviceType shows as "..." rather than leaving the label blank.
                Text(
                    "Device type: ${device.deviceType.ifEmpty { "..." }}",
                    style = MaterialTheme.typography.labelSmall,
                )
                // The firmware and profile lines appear only when their values are non-null, so
                // the card's height varies from device to device.
                device.firmware?.let {
                    Text("Firmware: ${ProfileMatch.fw(it)}", style = MaterialTheme.typography.labelSmall)
                }
                device.profile?.let {
                    // With an ok status the line shows the profile name in green. Otherwise it
                    // shows the status name in a fixed non-green colour, lowercased with
                    // underscores turned into spaces, so a name like FOO_BAR reads "foo bar".
                    Text(
                        "Profile: ${if (it.status.ok) it.profileName else it.status.name.lowercase().replace('_', ' ')}",
                        color = if (it.status.ok) connectedGreen else Color(0xFFFF9500),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // CONNECTING and CONNECTED both show an enabled "Connecting…" button whose click
                // does nothing. Only READY leads on to reading, retry or View. Inside READY,
                // reading is checked first, so it wins when readFailed is also true.
                when (device.state) {
                    ConnectionState.DISCONNECTED -> PanelButton(onConnect) { PanelText("Connect") }
                    ConnectionState.CONNECTING, ConnectionState.CONNECTED -> PanelButton(
                        {},
                    ) { PanelText("Connecting…") }
                    ConnectionState.READY -> when {
                        device.reading -> PanelButton({}) { PanelText("Reading…") }
                        // The retry button shows only the refresh icon, with no label and no
                        // content description.
                        device.readFailed -> PanelButton(onRetry) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    Icons.Filled.Refresh,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                        else -> PanelButton(onView) { PanelText("View") }
                    }
                }
                // When the device is disconnected, alpha 0 together with enabled false keeps the
                // button's space taken but invisible and untappable. The column therefore keeps
                // its height, and onDisconnect cannot fire.
                PanelButton(
                    onDisconnect,
                    modifier = Modifier.alpha(if (device.state != ConnectionState.DISCONNECTED) 1f else 0f),
                    enabled = device.state != ConnectionState.DISCONNECTED,
                ) { PanelText("Disconnect") }
            }
        }
    }
}

@Composable
private fun PanelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Every button is fixed at 112 by 34 dp, so changing labels never resizes or shifts the button
    // column.
    Button(
        onClick = onClick,
        modifier = modifier.width(112.dp).height(34.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
        content = content,
    )
}

@Composable
private fun PanelText(s: String) {
    // A single unwrapped line keeps longer labels such as "Connecting…" from growing the
    // fixed-height button.
    Text(s, fontSize = 12.sp, maxLines = 1, softWrap = false)
}

/**
 * CONNECTED and READY read the same here. Only the action button tells them apart.
 */
private fun ConnectionState.statusText(): String = when (this) {
    ConnectionState.DISCONNECTED -> "Disconnected"
    ConnectionState.CONNECTING -> "Connecting"
    ConnectionState.CONNECTED, ConnectionState.READY -> "Connected"
}

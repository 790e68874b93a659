/*
 * Draws the main device screen: it collects the BleViewModel flows and lays out a top bar with a
 * scan menu and a main menu, a list with an optional Wi‑Fi row followed by Bluetooth devices, a
 * scanning overlay and a notice banner. Starting a scan runs through a chain of checks. Missing
 * runtime permissions are requested first, then the user is asked to switch Bluetooth on if it is
 * not ready, and only after that is vm.startScan called. Whether the about, files and Wi‑Fi
 * connect dialogs are open is held in remembered local flags. The two update dialogs appear
 * whenever their view-model flows hold a non-null value.
 */
package co.uk.pellaren.smartconfig.ui.overview

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import co.uk.pellaren.smartconfig.ble.BleViewModel
import co.uk.pellaren.smartconfig.ble.ScannerFramework
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import co.uk.pellaren.smartconfig.ui.wifi.WifiConnectCard
import co.uk.pellaren.smartconfig.ui.wifi.WifiConnectDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shown together with APP_VERSION in the About dialog text.
 */
const val APP_BUILD = "4"
const val APP_VERSION = "1.00"
const val MANUAL_URL = "https://wiki.vendorco.example/books/smartconfig-configuration-tool/page/introduction"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverviewScreen(vm: BleViewModel, onOpenDevice: (String) -> Unit, onOpenWifi: () -> Unit) {
    val state by vm.state.collectAsState()
    // Bluetooth rows are every device whose framework is not WIFI. The Wi‑Fi row instead uses only
    // the first WIFI entry, and wifiCard is null when there is none.
    val bleDevices = state.devices.filter { it.framework != ScannerFramework.WIFI }
    val wifiCard = state.devices.firstOrNull { it.framework == ScannerFramework.WIFI }
    val expertMode by vm.expertMode.collectAsState()
    val context = LocalContext.current
    var showAbout by remember { mutableStateOf(false) }

    val uriHandler = LocalUriHandler.current
    var showFiles by remember { mutableStateOf(false) }
    var showWifiConnect by remember { mutableStateOf(false) }
    // Decides whether the Wi‑Fi row is added to the list. It also hides the empty-list message
    // even when no Wi‑Fi device exists yet.
    val wifiListed by vm.wifi.isListed.collectAsState()

    // On API 31 and above, the Bluetooth scan and connect permissions are needed. Older releases
    // need fine location for Bluetooth scanning instead.
    val perms: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    // Starts the scan once the user has switched Bluetooth on.
    val btEnableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) vm.startScan() else vm.showNotice("Bluetooth is off")
    }
    // Reads bluetoothReady from the state of the latest composition. When Bluetooth is not ready,
    // it opens the system enable prompt, and btEnableLauncher then handles the result.
    fun afterPermissions() {
        if (state.bluetoothReady) vm.startScan()
        else btEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
    // afterPermissions runs only if every entry in the result map is granted. Any single denial
    // shows a notice and no scan is started.
    val permsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) {
            afterPermissions()
        } else vm.showNotice("Bluetooth permission is needed to find devices")
    }
    // The single entry point for starting a scan. If permissions are already held, it skips the
    // request and goes straight to the Bluetooth check.
    fun beginScan() {
        if (hasPermissions(perms, context)) afterPermissions() else permsLauncher.launch(perms)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("SmartConfig") },
                navigationIcon = {
                    ScanMenu(
                        scanning = state.scanning, framework = state.framework,
                        onSelect = { vm.selectFramework(it) },
                        onToggleScan = { if (state.scanning) vm.stopScan() else beginScan() },
                        onConnectWifi = { showWifiConnect = true },
                    )
                },
                actions = {
                    MainMenu(
                        onAbout = { showAbout = true },
                        onCheckUpdates = CheckForUpdatesRef(vm),
                        onClear = ClearDeviceListRef(vm),
                        expertMode = expertMode,
                        onExpert = { vm.setExpertMode(it) },
                        onFiles = { showFiles = true },
                        onManual = { uriHandler.openUri(MANUAL_URL) },
                    )
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The hint shows only when all three hold: no Bluetooth rows, no scan running and no
            // Wi‑Fi row. The LazyColumn is still composed underneath it.
            if (bleDevices.isEmpty() && !state.scanning && !wifiListed) {
                Text(
                    "No devices yet.\nTap SCAN to search for ${state.framework.label} devices.",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The Wi‑Fi row has a fixed key. When a WIFI device exists it shows
                // WifiDeviceItem, otherwise it shows WifiConnectCard.
                if (wifiListed) item("wifi-connect") {
                    if (wifiCard != null) WifiDeviceItem(vm, wifiCard, onOpenWifi, onOpenDevice) else
                    WifiConnectCard(vm.wifi, wifiCard,
                        onRead = onOpenWifi,
                        onDisconnect = { vm.wifi.disconnect() })
                }
                // Device keys must be unique within the list.
                DeviceListItem(bleDevices, vm, onOpenDevice)
            }

            // Declared after the list inside the Box, so it is drawn over the list while scanning.
            if (state.scanning) ScanOverlay(state.framework, state.secondsLeft)

            // Pinned to the bottom of the Box, and shown for as long as state.notice is non-null.
            state.notice?.let { NoticeBanner(it, Modifier.align(Alignment.BottomCenter)) }
        }
    }

    // These dialogs sit outside the Scaffold and are shown whenever their flag or flow allows,
    // whatever the list is showing.
    if (showWifiConnect) {
        WifiConnectDialog(vm.wifi) { showWifiConnect = false }
    }

    // App-update prompt
    vm.newAppVersion.collectAsState().value?.let { ver ->
        AlertDialog(
            onDismissRequest = { vm.dismissUpdate() },
            title = { Text("Update Available") },
            text = { Text("A new version ($ver) of SmartConfig is available. Please update from Google Play for the latest functionality.") },
            confirmButton = { TextButton(onClick = OpenPlayStoreAction(vm, context)) { Text("Update Now") } },
            dismissButton = { TextButton(onClick = DismissUpdateAction(vm)) { Text("Cancel") } },
        )
    }
    // Shown while updateReport holds a message. Both the OK button and dismissing the dialog call
    // dismissUpdateReport.
    vm.updateReport.collectAsState().value?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.dismissUpdateReport() },
            title = { Text("App Version") },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { vm.dismissUpdateReport() }) { Text("OK") } },
        )
    }

    // Expert mode: list of the loaded profile JSON files
    if (showFiles) {
        // remember keeps the file list only while the dialog stays composed. Closing the dialog
        // drops it, so reopening reads the files again.
        val files = remember { ProfileMatcher.listFiles(context) }
        // Formats timestamps to the minute with a fixed US locale, so the output does not change
        // with the device language.
        val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }
        AlertDialog(
            onDismissRequest = { showFiles = false },
            title = { Text("Loaded JSON Files (${files.size})") },
            text = {
                LazyColumn(content = FileListBuilder(files, fmt))
            },
            confirmButton = { TextButton(onClick = { showFiles = false }) { Text("Close") } },
        )
    }

    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            title = { Text("SmartConfig") },
            text = {
                Column {
                    // The version line is built from APP_VERSION and APP_BUILD, followed by the
                    // fixed description text.
                    Text("Version $APP_VERSION (Build $APP_BUILD)\n\n" +
                        "Vendorco SmartConfig is device configuration tool for Android is used " +
                        "configuring xCR and xVR Range Intelligent Controllers, xER, PMR, xDR04 smart sensors " +
                        "and xDR20, CDI20 Range user interfaces.\n\n" +
                        "© Vendorco Ltd 2026")
                    // The link text is made tappable through clickable and opens the site with the
                    // URI handler.
                    Text("www.vendorco.example",
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { uriHandler.openUri("https://www.vendorco.example") })
                }
            },
            confirmButton = { TextButton(onClick = { showAbout = false }) { Text("Close") } },
        )
    }
}

/**
 * Returns true only when every permission is granted. An empty array also yields true.
 */
internal fun hasPermissions(permissions: Array<String>, context: Context) =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

@Composable
internal fun ScanMenu(scanning: Boolean, framework: ScannerFramework,
                     onSelect: (ScannerFramework) -> Unit,
                     onToggleScan: () -> Unit, onConnectWifi: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Box {
        // While scanning, the button stops the scan directly without opening the menu. The
        // dropdown can be opened only when no scan is running.
        TextButton(onClick = { if (scanning) onToggleScan() else menu = true }) {
            Column {
                Text(if (scanning) "STOP" else "SCAN",
                    color = if (scanning) Color.Red else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
                Text(framework.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            Text("Select Scanner Target",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium)
            // WIFI is never offered as a scanner target. Frameworks whose implemented flag is
            // false are listed but disabled, and a check marks the current one.
            for (fw in ScannerFramework.values().filter { it != ScannerFramework.WIFI }) {
                DropdownMenuItem(
                    text = { Text(fw.label) },
                    onClick = { onSelect(fw); menu = false },
                    leadingIcon = {
                        if (fw == framework) Icon(Icons.Default.Check, contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary)
                    },
                    enabled = fw.implemented,
                )
            }
            HorizontalDivider()
            // The menu opens only when no scan is running, so onToggleScan here starts a scan.
            DropdownMenuItem(
                text = { Text("Scan For Devices") },
                onClick = { onToggleScan(); menu = false },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Connect To Wifi") },
                onClick = { onConnectWifi(); menu = false },
            )
        }
    }
}

@Composable
internal fun MainMenu(onAbout: () -> Unit, onCheckUpdates: () -> Unit, onClear: () -> Unit,
                     expertMode: Boolean, onExpert: (Boolean) -> Unit, onFiles: () -> Unit, onManual: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Main Menu") }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(text = { Text("About SmartConfig") }, onClick = { onAbout(); menu = false })
            DropdownMenuItem(text = { Text("Check for Updates") }, onClick = { onCheckUpdates(); menu = false })
            DropdownMenuItem(text = { Text("Clear All Devices") }, onClick = { onClear(); menu = false })
            // Toggles expert mode by passing the opposite of the current value. The check icon
            // reflects the value passed in.
            DropdownMenuItem(text = { Text("Expert Mode") }, trailingIcon = {
                if (expertMode) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }, onClick = { onExpert(!expertMode); menu = false })
            // The files entry exists only in expert mode. Turning expert mode off removes it from
            // the menu.
            if (expertMode) {
                DropdownMenuItem(text = { Text("Loaded JSON Files") }, onClick = { onFiles(); menu = false })
            }
            DropdownMenuItem(text = { Text("User Manual") }, onClick = { onManual(); menu = false })
        }
    }
}

@Composable
private fun ScanOverlay(framework: ScannerFramework, secondsLeft: Int) {
    // Any framework other than XPRESS is labelled Nordic in the overlay.
    val protoName = if (framework == ScannerFramework.XPRESS) "xPress" else "Nordic"
    // Covers the whole Box with a 15% black tint, with the progress card centred on top.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.15f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                // Shows secondsLeft exactly as held in the state. For example, 7 renders as
                // "[7s]".
                Text("Scanning ($protoName) [${secondsLeft}s]", modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}

@Composable
fun NoticeBanner(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so an alignment it carries positions the banner, and the
    // padding then insets it inside that spot.
    Surface(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
    ) {
        Text(text, modifier = Modifier.padding(10.dp), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

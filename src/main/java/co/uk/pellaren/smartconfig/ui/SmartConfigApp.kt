/*
 * Drives the app's navigation from one composable. A remembered back stack of Screen values picks
 * which device screen shows. The overview and the Wi-Fi settings screen sit outside that stack.
 * Opening a device pushes Groups once the view model's open callback runs. Each back press pops
 * one screen, and popping the last one closes the device. The view model's flows (state, active
 * device, expert mode, Wi-Fi link text) are collected here and passed to the screens along with
 * one DeviceActions bundle.
 */
package co.uk.pellaren.smartconfig.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import co.uk.pellaren.smartconfig.ble.BleViewModel
import co.uk.pellaren.smartconfig.ble.ScannerFramework
import co.uk.pellaren.smartconfig.profile.ProfileGroup
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import co.uk.pellaren.smartconfig.ui.config.BackupDialogs
import co.uk.pellaren.smartconfig.ui.config.DeviceActions
import co.uk.pellaren.smartconfig.ui.config.GroupsScreen
import co.uk.pellaren.smartconfig.ui.config.LoraScreen
import co.uk.pellaren.smartconfig.ui.config.PointListScreen
import co.uk.pellaren.smartconfig.ui.config.SetEnumScreen
import co.uk.pellaren.smartconfig.ui.config.SetValueScreen
import co.uk.pellaren.smartconfig.ui.config.SubMenuScreen
import co.uk.pellaren.smartconfig.ui.overview.OverviewScreen
import co.uk.pellaren.smartconfig.ui.theme.SmartConfigTheme
import co.uk.pellaren.smartconfig.ui.wifi.WifiSettingsScreen

/** Shows the app's screens in [activity] (called by MainActivity, which cannot write a composable). */
fun showApp(activity: ComponentActivity, vm: BleViewModel) =
    activity.setContent { SmartConfigTheme { SmartConfigApp(vm) } }

/** The screens, one above the other; the top one shows. */
private sealed interface Screen {
    data object Groups : Screen
    data class SubMenus(val group: ProfileGroup) : Screen
    /**
     * subMenu is null when a group without sub-menus is opened straight from Groups.
     */
    data class Points(val group: ProfileGroup, val subMenu: String?) : Screen
    /**
     * The Set screen that shows is chosen when drawn, by point.isEnum, not when pushed.
     */
    data class SetPoint(val point: ProfilePoint) : Screen
    data object Lora : Screen
}

@Composable
fun SmartConfigApp(vm: BleViewModel) {
    // The stack is remembered, not saved, so it lasts only as long as this composition. An empty
    // stack shows the overview even while a device is open.
    val stack = remember { mutableStateListOf<Screen>() }
    val state by vm.state.collectAsState()
    val model by vm.activeDevice.collectAsState()
    val expertMode by vm.expertMode.collectAsState()
    val wifiLink by vm.wifiLinkText.collectAsState()
    // Copied into a plain local so the null check below smart-casts it; a delegated local cannot
    // be smart cast.
    val m = model
    // The device screens show while a device is open; leaving them closes the device.
    LaunchedEffect(m) { if (m == null) stack.clear() }
    var wifiSettings by remember { mutableStateOf(false) }
    // The Wi-Fi module's settings (from the overview's Wi-Fi card) show above the overview.
    if (wifiSettings) {
        BackHandler { wifiSettings = false }
        WifiSettingsScreen(vm.wifi, onBack = { wifiSettings = false })
        return
    }
    // Both cases show the overview: no open device, or a device opened whose callback has not yet
    // pushed Groups.
    if (m == null || stack.isEmpty()) {
        OverviewScreen(vm, onOpenDevice = { address -> vm.openDevice(address) { stack.add(Screen.Groups) } }, onOpenWifi = { wifiSettings = true })
        return
    }
    // Popping the last screen closes the device. The effect above then clears the stack, which is
    // already empty.
    val back: () -> Unit = { stack.removeAt(stack.lastIndex); if (stack.isEmpty()) vm.closeDevice() }
    BackHandler(onBack = back)
    // Null when the active address is not in the device list. Connect, identify and disconnect
    // then do nothing, and the name shows empty.
    val device = state.devices.firstOrNull { it.address == vm.activeAddress }
    // The wifiLink text reaches only a device on the Wi-Fi framework; any other device gets an
    // empty string.
    val actions = DeviceActions(
        device = device,
        connect = { device?.let(vm::connect) },
        retryIdentify = { device?.let { vm.identify(it.address) } },
        disconnect = { device?.let(vm::disconnect) },
        reset = vm::resetDevice,
        applyChanges = vm::applyChanges,
        backup = vm.backup::startBackup,
        restore = vm.backup::openRestoreList,
        expertMode = expertMode,
        setExpertMode = vm::setExpertMode,
        wifiLink = if (device?.framework == ScannerFramework.WIFI) wifiLink else "",
    )
    val push: (Screen) -> Unit = { stack.add(it) }
    // Only the top screen is drawn. last() cannot throw here because the empty case returned
    // above.
    when (val s = stack.last()) {
        Screen.Groups -> GroupsScreen(m, device?.name ?: "", state.notice,
            onGroup = { g -> push(if (g.hasSubMenus) Screen.SubMenus(g) else Screen.Points(g, null)) },
            onBack = back, actions = actions, onLora = { push(Screen.Lora) })
        is Screen.SubMenus -> SubMenuScreen(m, s.group, state.notice, { push(Screen.Points(s.group, it)) }, back, actions)
        is Screen.Points -> PointListScreen(m, s.group, s.subMenu, state.notice, { push(Screen.SetPoint(it)) }, back, actions)
        is Screen.SetPoint ->
            if (s.point.isEnum) SetEnumScreen(m, s.point, actions, back) else SetValueScreen(m, s.point, actions, back)
        Screen.Lora -> LoraScreen(m, actions, back)
    }
    // Drawn with every device screen, so backup and restore dialogs show whichever screen is on
    // top.
    BackupDialogs(vm.backup, expertMode)
}

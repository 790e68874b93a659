/*
 * Builds the device configuration screens in Compose: the list of profile groups, a group's
 * sub-menus, and the point list that shows live register values and opens settable points for
 * editing. Each screen passes its list as content to ConfigScaffold. ConfigScaffold draws the top
 * bar, an overflow menu whose Apply Changes and Reset Device commands run only after a
 * confirmation dialog, a busy bar, an optional Apply button and ConnectionStrip, and overlays any
 * notice at the bottom. PointListScreen reads model.values, model.unknownRegisters and
 * model.updates, and starts paging of its visible points with model.startPage. It stops paging
 * while a custom view is being picked and when it leaves composition. For live-view groups it also
 * offers a Custom mode, whose picked point ids are loaded from and saved to CustomViewStore under
 * a key built from device type, group id and group name.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.ble.ScannerFramework
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.lora.LoraBits
import co.uk.pellaren.smartconfig.profile.CustomViewStore
import co.uk.pellaren.smartconfig.profile.ProfileGroup
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import co.uk.pellaren.smartconfig.ui.overview.NoticeBanner
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Configuration flow: groups -> sub-parameters -> point list, all sharing one
 * scaffold with a title bar and a connection strip.
 */

@Composable
fun GroupsScreen(
    model: DeviceModel,
    deviceName: String,
    notice: String?,
    onGroup: (ProfileGroup) -> Unit,
    onBack: () -> Unit,
    actions: DeviceActions,
    onLora: () -> Unit = {},
) {
    // Apply is shown on this page, and the overflow menu gains a LoRaWAN entry only when
    // LoraBits.hasLora accepts the model's device type; other device types get just the standard
    // menu.
    ConfigScaffold(
        title = "GROUPS",
        model = model,
        notice = notice,
        onBack = onBack,
        actions = actions,
        showApply = true,
        extraMenu = { close ->
            if (LoraBits.hasLora(model.deviceType)) {
                // close() runs before onLora so the dropdown collapses before navigation; skipping
                // it would leave the menu expanded if this screen stays composed.
                DropdownMenuItem(
                    text = { Text("LoRaWAN Configuration") },
                    onClick = {
                        close()
                        onLora()
                    },
                )
            }
        },
    ) {
        // A group with a null name still gets a row, shown with an empty title.
        Column {
            LazyColumn(Modifier.fillMaxSize()) {
                // Group ids (else indexes) are the list keys and must be unique within the list, or
                // LazyColumn throws.
                itemsIndexed(model.profile.Group, key = GroupKeyLambda) { _, group ->
                    FolderRow(group.name ?: "") { onGroup(group) }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Lists a group's sub-menu names as folder rows and reports the tapped name through onSubMenu; the
 * title falls back to a fixed label when the group has no name.
 */
@Composable
fun SubMenuScreen(
    model: DeviceModel,
    group: ProfileGroup,
    notice: String?,
    onSubMenu: (String) -> Unit,
    onBack: () -> Unit,
    actions: DeviceActions,
) {
    ConfigScaffold(
        title = group.name ?: "SUB PARAMETERS",
        model = model,
        notice = notice,
        onBack = onBack,
        actions = actions,
        showApply = true,
    ) {
        LazyColumn(Modifier.fillMaxSize()) {
            val subs = group.subMenus
            // Each sub-menu name is its own list key, so two sub-menus with the same name in one
            // group make LazyColumn throw.
            items(subs, key = { it }) { sub ->
                FolderRow(sub) { onSubMenu(sub) }
                HorizontalDivider()
            }
        }
    }
}

/** A folder row: an icon tile, a title and a chevron. */
@Composable
internal fun FolderRow(text: String, onClick: () -> Unit) {
    // The whole row is the click target, and the weighted title takes the width left between the
    // 40dp tile and the chevron, so long titles wrap rather than push the chevron off.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier.size(40.dp),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Both icons have a null content description because the row text already names
                // the target.
                Icon(Icons.Filled.Settings, null, tint = MaterialTheme.colorScheme.primary)
            }
        }
        Text(text, Modifier.weight(1f).padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Shows a group's points, or the points of one sub-menu, with their current values, bolds a value
 * for a short time after it changes, and hands settable readable points to onSetPoint. Live-view
 * groups can switch between Standard and a saved Custom subset of points.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PointListScreen(
    model: DeviceModel,
    group: ProfileGroup,
    subMenu: String?,
    notice: String?,
    onSetPoint: (ProfilePoint) -> Unit,
    onBack: () -> Unit,
    actions: DeviceActions,
) {
    // Recomputed only when the group or the sub-menu changes; a null subMenu means the group's
    // direct point list.
    val rawPoints = remember(group, subMenu) {
        if (subMenu == null) group.Point else group.pointsOfSubMenu(subMenu)
    }
    val values by model.values.collectAsState()
    val unknown by model.unknownRegisters.collectAsState()
    // Custom view applies only to a group's direct point list, and only for a
    // live-view group.
    val isCustomCapable = subMenu == null && group.isLiveView
    // The key depends on device type, group id and group name, so each device type and group keeps
    // its own saved custom view.
    val key = remember(model, group) { CustomViewStore.key(model.deviceType, group.id, group.name) }
    val viewCtx = LocalContext.current
    var customMode by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // saved is the persisted collection of picked point ids; draft is the working copy changed
    // while picking and written back only on Save.
    var saved by remember { mutableStateOf(CustomViewStore.load(viewCtx, key)) }
    var draft by remember { mutableStateOf(saved) }
    // In custom mode sub-headers are dropped and order follows the profile, not the pick order;
    // for example, raw [header, A, B, C] with saved {C, A} gives [A, C].
    val points = remember(rawPoints, customMode, saved) {
        if (isCustomCapable && customMode) {
            rawPoints.filter { !it.isSubHeader && it.id in saved }
        } else {
            rawPoints
        }
    }
    // Bold-on-change: register address -> time of its last change, cleared again shortly after.
    val highlight = remember { mutableStateMapOf<Int, Long>() }
    // Runs for as long as this model is shown; each update from model.updates stamps the register
    // address with the current time.
    LaunchedEffect(model) {
        model.updates.collect { addr ->
            val stamp = System.currentTimeMillis()
            highlight[addr] = stamp
            // Launched in the effect's scope, so pending clears are cancelled along with the
            // collector when the model changes or the screen leaves.
            launch {
                delay(2000)
                // The stamp check keeps a newer change bold: an update at 1000 ms and another at
                // 2500 ms mean the first timer, at 3000 ms, finds 2500 and keeps the entry, and
                // the second timer removes it at 4500 ms.
                if (highlight[addr] == stamp) highlight.remove(addr)
            }
        }
    }
    // (Re)start the poll whenever the visible point list changes, e.g. switching
    // between Standard and Custom. While picking the custom view, stop polling.
    LaunchedEffect(points, editing) {
        // Turning editing on stops the poll, and turning it off restarts it with the current
        // points, which by then reflect any newly saved view.
        if (editing) model.stopPage() else model.startPage(points)
    }
    // Stop polling when no longer on this screen.
    DisposableEffect(Unit) { onDispose { model.stopPage() } }
    // Back while picking discards the unsaved picks and leaves Custom when
    // nothing is saved.
    val cancelEdit = {
        editing = false
        if (saved.isEmpty()) customMode = false
    }
    // Only intercepts system Back while picking; otherwise Back goes to the outer handler. The
    // draft is not cleared here, because entering edit mode always resets it to saved first.
    BackHandler(enabled = editing, onBack = cancelEdit)

    // Order matters: the picker title wins over the others and shows the pick count against
    // CustomViewStore.MAX_POINTS, for example "Pick View Points (3/15)" when three points are
    // picked.
    val title = when {
        editing -> "Pick View Points (${draft.size}/${CustomViewStore.MAX_POINTS})"
        isCustomCapable && customMode -> "Custom View"
        subMenu == null -> group.name ?: ""
        else -> subMenu
    }
    // While picking, the bar's back arrow also cancels the edit and the Refresh button is hidden;
    // custom-capable groups hide the Apply button.
    ConfigScaffold(
        title = title,
        model = model,
        notice = notice,
        onBack = if (editing) cancelEdit else onBack,
        actions = actions,
        onRefresh = if (editing) null else {{ model.refresh() }},
        showApply = !isCustomCapable,
        topActions = {
            if (editing) {
                // Saving an empty pick list also leaves Custom mode, so the screen falls back to
                // Standard instead of showing an empty custom view.
                TextButton(onClick = {
                    val toSave = draft
                    CustomViewStore.save(viewCtx, key, toSave)
                    saved = toSave
                    editing = false
                    if (toSave.isEmpty()) customMode = false
                }) { Text("Save") }
            }
        },
        extraMenu = { close ->
            if (isCustomCapable && customMode && !editing) {
                // Only offered in Custom mode outside the picker; the draft restarts from the
                // saved view each time.
                DropdownMenuItem(
                    text = { Text("Select Points") },
                    onClick = {
                        close()
                        draft = saved
                        editing = true
                    },
                )
                // Separates this screen's item from the items ConfigScaffold adds after it.
                HorizontalDivider()
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            // The Standard/Custom switch is hidden while picking, so the mode can change only
            // through Save or cancel during that time.
            val canModes = isCustomCapable && !editing
            if (canModes) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Index 0 is Standard and index 1 is Custom; a chip is selected when its mode
                    // matches customMode.
                    for ((idx, label) in listOf("Standard", "Custom").withIndex()) {
                        val modeIsCustom = idx == 1
                        val isSelected = modeIsCustom == customMode
                        Surface(
                            onClick = {
                                if (modeIsCustom && !customMode) {
                                    customMode = true
                                    // With nothing saved yet, choosing Custom opens the picker
                                    // straight away rather than showing an empty list.
                                    if (saved.isEmpty()) {
                                        draft = saved
                                        editing = true
                                    }
                                } else if (!modeIsCustom && customMode) {
                                    // Switching back to Standard drops any unsaved picks.
                                    customMode = false
                                    draft = saved
                                    editing = false
                                }
                            },
                            shape = CircleShape,
                            color = if (isSelected) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                            } else {
                                Color.Transparent
                            },
                        ) {
                            Text(
                                label,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                color = if (isSelected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            )
                        }
                    }
                }
            }
            when {
                // The picker lists rawPoints, not the filtered points, so points outside the
                // current custom view can be added.
                editing -> {
                    // Tick list of all points; picks go to the draft until saved.
                    LazyColumn(Modifier.fillMaxSize()) {
                        // The key is the point id, or the name when there is no id; keys must be
                        // unique across the list, or LazyColumn throws.
                        items(rawPoints, key = { it.id ?: it.name }) { point ->
                            if (point.isSubHeader) {
                                SectionHeader(point.getHeaderName())
                            } else {
                                val checked = point.id in draft
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            // Unticking always works; ticking is refused with a
                                            // toast once the draft holds
                                            // CustomViewStore.MAX_POINTS ids.
                                            if (checked) {
                                                draft = draft - (point.id ?: "")
                                            } else if (draft.size >= CustomViewStore.MAX_POINTS) {
                                                Toast.makeText(viewCtx, "At most 15 points", Toast.LENGTH_SHORT).show()
                                            } else {
                                                draft = draft + (point.id ?: "")
                                            }
                                        }
                                        .padding(horizontal = 16.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // With a null onCheckedChange the box itself takes no input,
                                    // so the row click is the only way to toggle it and the two
                                    // cannot fire twice.
                                    Checkbox(checked = checked, onCheckedChange = null)
                                    Text(point.name, Modifier.padding(start = 8.dp))
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                }
                // Also reached when the saved ids match no point in this list, so the hint shows
                // even though a view was saved.
                isCustomCapable && customMode && points.isEmpty() -> {
                    Text(
                        "No points selected.\nUse the menu (\u22ee) and Select Points.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                else -> {
                    // The bottom padding lets the last row scroll clear of the area where
                    // ConfigScaffold places the notice banner.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 56.dp)) {
                        items(points, key = { it.id ?: it.name }) { point ->
                            if (point.isSubHeader) {
                                SectionHeader(point.getHeaderName())
                            } else {
                                // A single-element list is built from the point's register, so
                                // readable is true only when that register is not in the unknown
                                // set.
                                val regs = listOf(point.register)
                                val raw = regs[0]
                                val readable = regs.none { it in unknown }
                                // Unreadable points are never bold and never tappable; a null
                                // onClick makes PointRow not clickable at all.
                                PointRow(
                                    point = point,
                                    valueText = formatPointValue(point, values, unknown),
                                    isBold = readable && highlight.containsKey(raw),
                                    onClick = if (point.isSettable && readable) {
                                        { onSetPoint(point) }
                                    } else {
                                        null
                                    },
                                )
                            }
                            // A divider follows every row, section headers included.
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

/** A bold section header in the points list. */
@Composable
internal fun SectionHeader(text: String) {
    // Full-width tile with a thin outline, used both in the value list and in the picker.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(
            text,
            Modifier.padding(vertical = 2.dp),
            textAlign = TextAlign.Center,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A name + value row; settable points are tappable. */
@Composable
internal fun PointRow(
    point: ProfilePoint,
    valueText: String,
    isBold: Boolean,
    onClick: (() -> Unit)?,
) {
    // The click modifier is added only when onClick is non-null, so read-only rows show no ripple
    // and ignore taps.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(point.name, style = MaterialTheme.typography.bodyLarge)
            // The range is appended only for settable points whose Calculate has a min; for
            // example, min 0 and max 100 add "   Min: 0 Max: 100".
            val range = point.takeIf { it.isSettable && it.Calculate?.min != null }
                ?.let { "   Min: ${it.Calculate!!.min} Max: ${it.Calculate!!.max}" }
                ?: ""
            Text(
                "${point.Address.type ?: ""} Register: ${point.Address.index}$range",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            valueText,
            modifier = Modifier.widthIn(min = 60.dp, max = 140.dp),
            fontWeight = if (isBold) FontWeight.SemiBold else FontWeight.Normal,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.End,
        )
    }
}

/** A point's shown value: "n/a" when its register is unknown, else the decoded last reading. */
private fun formatPointValue(point: ProfilePoint, values: Map<Int, String>, unknown: Set<Int>): String =
    if (point.register in unknown) "n/a" else point.displayValue(values[point.register])

/**
 * Standard page chrome: a centred top app bar with back arrow, refresh and an
 * overflow menu, and a connection strip under the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigScaffold(
    title: String,
    model: DeviceModel,
    notice: String?,
    onBack: () -> Unit,
    actions: DeviceActions,
    onRefresh: (() -> Unit)? = null,
    showApply: Boolean = false,
    topActions: @Composable () -> Unit = {},
    extraMenu: @Composable (() -> Unit) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The MutableState objects are kept, not just the delegated values, because
    // ConfigDropdownMenuContent receives menuState and confirmState and can change them.
    val menuState = remember { mutableStateOf(false) }
    var menuOpen by menuState
    // A pending confirmation for the two potentially-destructive commands.
    val confirmState = remember { mutableStateOf<Confirm?>(null) }
    var confirm by confirmState
    // The dialog stays up while confirm is non-null; OK runs the chosen action and then clears it,
    // while Cancel and outside dismissal only clear it.
    confirm?.let { kind ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    when (kind) {
                        Confirm.APPLY -> actions.applyChanges()
                        Confirm.RESET -> actions.reset()
                    }
                    confirm = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
            title = { Text(if (kind == Confirm.APPLY) "Apply Changes" else "Reset Device") },
            text = {
                Text(
                    if (kind == Confirm.APPLY) {
                        "Save the settings to the device's permanent memory and restart the device? " +
                            "The link may drop."
                    } else {
                        "Restart the device without saving? Changes not yet stored in permanent " +
                            "memory may be lost. The link may drop."
                    },
                )
            },
        )
    }
    // Collected here, so the top bar recomposes whenever the model's busy flag changes.
    val busy by model.busy.collectAsState()
    Scaffold(
        topBar = {
            Column {
                // Every title is shown in upper case, whatever case the caller passes.
                CenterAlignedTopAppBar(
                    title = { Text(title.uppercase(), fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        topActions()
                        if (onRefresh != null) {
                            // The Refresh button appears only when the caller passes onRefresh.
                            IconButton(onClick = onRefresh) {
                                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                            }
                        }
                        Box {
                            // topActions are drawn before Refresh and the menu, so
                            // PointListScreen's Save sits leftmost among the bar actions.
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Read each time the menu composes; any state other than READY,
                                // including a null device, disables both commands.
                                val connected = actions.device?.state == ConnectionState.READY
                                DropdownMenuItem(
                                    text = { Text("Apply Changes") },
                                    onClick = { menuOpen = false ; confirm = Confirm.APPLY },
                                    enabled = connected,
                                )
                                DropdownMenuItem(
                                    text = { Text("Reset Device") },
                                    onClick = { menuOpen = false ; confirm = Confirm.RESET },
                                    enabled = connected,
                                )
                                // Extra items get a closer so picking one also collapses the menu;
                                // backup, restore, disconnect and expert mode follow them.
                                ConfigDropdownMenuContent(extraMenu, menuState, actions, confirmState).invoke(this)
                            }
                        }
                    },
                )
                // A thin activity bar under the navigation bar while the device
                // is busy.
                if (busy) {
                    // The progress bar takes the divider's place, so the header keeps the same
                    // stack of elements either way.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    HorizontalDivider()
                }
                // Apply Changes, centred and narrower, between the nav bar and
                // the connection strip.
                if (showApply) {
                    // The button only opens the same APPLY confirmation as the menu item, so the
                    // command still needs OK.
                    val connected = actions.device?.state == ConnectionState.READY
                    Button(
                        onClick = { confirm = Confirm.APPLY },
                        modifier = Modifier.align(Alignment.CenterHorizontally).fillMaxWidth(0.8f)
                            .padding(vertical = 6.dp).height(38.dp),
                        enabled = connected,
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) { Text("Apply Changes") }
                }
                // The strip sits below the bar and the optional Apply button, and is followed by
                // its own divider.
                ConnectionStrip(actions, model.fileName)
                HorizontalDivider()
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The notice is drawn after the content inside the same Box, so it overlays the bottom
            // of the page.
            content()
            if (notice != null) {
                NoticeBanner(notice, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * A line under the navigation bar showing the connection state with colour
 * cues, the active framework, the device name and the loaded file; offers
 * Connect when down and Retry when the device does not answer.
 */
@Composable
fun ConnectionStrip(actions: DeviceActions, fileName: String) {
    // Every line of the strip is derived from actions.device; a null device counts as
    // disconnected.
    val device = actions.device
    // Any framework other than WIFI is labelled Bluetooth.
    val framework = if (device?.framework == ScannerFramework.WIFI) "Wi-Fi (HTTP)" else "Bluetooth"
    // The first matching branch wins: disconnected, then connecting, then reading, then read
    // failure. A READY link that is still reading therefore shows the reading text even if
    // readFailed is also set.
    val (text, color) = when {
        device == null || device.state == ConnectionState.DISCONNECTED ->
            "$framework: Disconnected" to Color(0xFFFF3B30)
        device.state == ConnectionState.CONNECTING ->
            "$framework: Connecting..." to Color(0xFFFF9500)
        device.reading ->
            "$framework: Connected, reading device..." to Color(0xFFFF9500)
        device.readFailed ->
            "$framework: Connected, device does not answer" to Color(0xFFFF9500)
        // Wi-Fi link detail when there is one, otherwise a plain Connected
        // line; amber while the link reports idle.
        device.framework == ScannerFramework.WIFI ->
            actions.wifiLink.ifEmpty { "Wi-Fi: Connected" }.let {
                // The match is on the substring "idle" in the link text, case-sensitive; a link
                // text of "Wi-Fi: idle" turns the line amber.
                it to if ("idle" in it) Color(0xFFFF9500) else connectedGreen
            }
        else -> "$framework: Connected" to connectedGreen
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // Null parts are dropped before joining. A Bluetooth device with empty deviceType, name
        // "Sensor", RSSI -62 and file "a.json" gives "Sensor  |  RSSI -62 dBm  |  a.json"; on
        // Wi-Fi the name comes first, then a non-empty deviceType, and no RSSI is shown.
        val line = listOfNotNull(
            if (device?.framework != ScannerFramework.WIFI) {
                device?.deviceType?.takeIf { it.isNotEmpty() } ?: device?.name
            } else device?.name,
            if (device?.framework == ScannerFramework.WIFI) device?.deviceType?.takeIf { it.isNotEmpty() } else null,
            if (device != null && device.framework != ScannerFramework.WIFI) "RSSI ${device.rssi} dBm" else null,
            fileName,
        ).joinToString("  |  ")
        Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center)
        // At most one button is shown: Connect when the device is absent or disconnected,
        // otherwise Retry when readFailed is set, and none in the other states.
        if (device == null || device.state == ConnectionState.DISCONNECTED) {
            TextButton(onClick = actions.connect, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)) {
                Text("Connect")
            }
        } else if (device.readFailed) {
            TextButton(onClick = actions.retryIdentify, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)) {
                Text("Retry")
            }
        }
    }
}

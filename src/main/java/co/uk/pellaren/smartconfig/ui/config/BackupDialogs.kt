/*
 * Draws the backup and restore dialogs from the state that BackupFlow publishes, with one dialog
 * for each BackupUi state and none for Idle. Apart from the typed backup name and a row's delete
 * confirmation, nothing is held locally: buttons, rows and the checkbox call methods on the flow,
 * and the flow emits the next state, which this composable draws again. Reading and writing show a
 * progress dialog whose only exit is Cancel. Saved backups can be chosen for restore, deleted
 * after a confirmation, shared as JSON through the share sheet, or loaded from a JSON file picked
 * by the user.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import co.uk.pellaren.smartconfig.backup.BackupFlow
import co.uk.pellaren.smartconfig.backup.BackupMeta
import co.uk.pellaren.smartconfig.backup.BackupUi
import co.uk.pellaren.smartconfig.backup.ProgressInfo
import co.uk.pellaren.smartconfig.profile.ProfileMatch
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope

/**
 * A new formatter is built on every call, using the device's default locale and the default time
 * zone of java.util.Date formatting, so the same backup can read differently on another device.
 */
private fun formatDate(ms: Long): String =
    java.text.SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

/**
 * Renders the dialogs for the current state of [BackupFlow.ui].
 */
@Composable
fun BackupDialogs(flow: BackupFlow, expertMode: Boolean) {
    // Each emission of flow.ui recomposes this function, and the when below then picks a single
    // dialog for the new state.
    val ui by flow.ui.collectAsState()
    // The context is captured here because share and the import callback run outside composition
    // and cannot read LocalContext themselves.
    val ctx = LocalContext.current
    // The scope belongs to this composition, so an import coroutine started from it is cancelled
    // if BackupDialogs leaves the screen.
    val scope = rememberCoroutineScope()

    // import of a saved backup file
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri means the picker was closed without a choice, so the return above skips the
        // import. Otherwise the action object is built and invoked at once inside the coroutine.
        scope.launch { ImportBackupAction(flow, ctx, uri)() }
    }

    // exports a backup file through the share sheet
    fun share(meta: BackupMeta) {
        // When the flow yields no file for this backup, the share sheet is simply not opened and
        // no message is shown here.
        val file = flow.exportFile(meta) ?: return
        // The authority must match a FileProvider declared for this package with the
        // ".fileprovider" suffix, otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app would get a content uri it is not allowed to
            // read.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Wrapping the intent in a chooser shows the share sheet every time instead of reusing a
        // remembered default app.
        ctx.startActivity(Intent.createChooser(intent, "Export backup"))
    }

    when (val s = ui) {
        // Idle draws nothing, so any dialog closes as soon as the flow returns to this state.
        BackupUi.Idle -> Unit

        is BackupUi.Reading -> ProgressDialog(
            title = "Backing up device", action = "Reading from the device",
            info = s.info, expertMode = expertMode, onCancel = flow::cancel,
        )

        is BackupUi.Restoring -> ProgressDialog(
            title = "Restoring \"${s.name}\"", action = "Writing to the device",
            info = s.info, expertMode = expertMode, onCancel = flow::cancel,
        )

        is BackupUi.NamePrompt -> {
            // The field is keyed on the state instance, so a new NamePrompt resets it to
            // defaultName, while recompositions of the same prompt keep what the user typed.
            val name = remember(s) { mutableStateOf(s.defaultName) }
            AlertDialog(
                onDismissRequest = flow::dismiss,
                title = { Text("Save backup") },
                text = {
                    Column {
                        // Save passes this text as typed, with no trimming or empty check here.
                        OutlinedTextField(value = name.value, onValueChange = { name.value = it },
                            label = { Text("Name") }, singleLine = true)
                        // For pointCount 120 the second line ends in "  |  120 values". The date
                        // comes from formatDate above.
                        Text(
                            "${formatDate(s.meta.createdAt)}\n${s.meta.deviceType}  |  ${s.meta.profileName}" +
                                "  |  ${s.meta.pointCount} values",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                },
                confirmButton = { TextButton(onClick = { flow.saveBackup(name.value) }) { Text("Save") } },
                dismissButton = { TextButton(onClick = flow::dismiss) { Text("Cancel") } },
            )
        }

        is BackupUi.RestoreList -> AlertDialog(
            onDismissRequest = flow::dismiss,
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the file-open button to the right edge of the title.
                    Text("Restore device", modifier = Modifier.weight(1f))
                    // The picker offers only documents of the application/json MIME type, the same
                    // type that share uses.
                    IconButton(onClick = { importPicker.launch(arrayOf("application/json")) }) {
                        Icon(Icons.Default.FileOpen, "Load a saved backup file")
                    }
                }
            },
            text = {
                Column {
                    // The note line appears only when the state carries one.
                    s.note?.let {
                        Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 8.dp))
                    }
                    // An empty list shows a hint rather than an empty scroll area.
                    if (s.items.isEmpty()) {
                        Text("There are no backups yet. Use Backup Device first.")
                    } else {
                        // The list height is capped at 380 dp, so a long list scrolls inside the
                        // dialog and does not push the buttons off screen.
                        LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                            items(s.items) { meta ->
                                BackupRow(
                                    meta = meta,
                                    onClick = { flow.selectRestore(meta) },
                                    onDelete = { flow.deleteBackup(meta.id) },
                                    onShare = { share(meta) },
                                )
                                // A divider follows every row, the last one included.
                                HorizontalDivider()
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = flow::dismiss) { Text("Cancel") } },
        )

        is BackupUi.RestoreConfirm -> AlertDialog(
            onDismissRequest = flow::dismiss,
            title = { Text("Restore \"${s.item.name}\"?") },
            text = {
                Column {
                    // This text is always shown. The optional warning below comes from the state.
                    Text("The saved settings are written to the connected device, stored in permanent memory and the device restarts.")
                    s.warning?.let {
                        Text(it, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // address and serial settings are only restored when ticked
                    val commsPresent = s.item.address != null || s.item.altitude != null ||
                        s.item.atmosphere != null || s.item.sensorRange != null
                    // When all four fields are null the whole block is hidden, so the user cannot
                    // change the flag and Restore uses whatever value the flow already holds.
                    if (commsPresent) {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Text("Some parameters cannot be taken from every device. This concerns the address and serial settings. It is a poor restore device with a different value for these.",
                                    fontSize = 12.sp)
                                Text("The USB-RS485 interface restores the address and serial settings from a backup, so the E5 is not lost. The coloured USB-RS485 XS turns the ports off and the E5 becomes unreachable, it is then only recovered by the on-device button.",
                                    fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                        // Tapping the row flips the current flag through setRestoreComms. The tick shown
                        // always comes from the flow's state,
                        // never from local state.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                                .clickable { flow.setRestoreComms(!s.restoreComms) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The box passes the new value straight through. Both paths go through
                            // setRestoreComms, so the flow alone decides the flag.
                            Checkbox(checked = s.restoreComms, onCheckedChange = {
                                flow.setRestoreComms(it)
                            })
                            // The weight lets the label wrap beside the checkbox instead of
                            // pushing it out of the row.
                            Text("Also restore address and serial settings (baud rate, parity, stop bits)",
                                fontSize = 14.sp, modifier = Modifier.weight(1f))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = flow::confirmRestore) { Text("Restore") } },
            dismissButton = { TextButton(onClick = flow::dismiss) { Text("Cancel") } },
        )

        is BackupUi.Message -> AlertDialog(
            onDismissRequest = flow::dismiss,
            title = { Text(s.title) },
            text = { Text(s.text) },
            confirmButton = { TextButton(onClick = flow::dismiss) { Text("OK") } },
        )
    }
}

/**
 * Shows a dialog that cannot be dismissed by tapping outside or pressing back, because
 * onDismissRequest does nothing, so only the Cancel button, through onCancel, ends it. Beneath the
 * action text it shows a progress bar, the count of points done and, when a point is named, its
 * group, its register and, in expert mode, its value.
 */
@Composable
private fun ProgressDialog(
    title: String, action: String, info: ProgressInfo, expertMode: Boolean,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = {
            Column {
                Text(action, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The progress is passed as a lambda, so the fraction is worked out each time the
                // bar is drawn, not once per recomposition.
                LinearProgressIndicator({ ProgressFraction(info)() }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                // With done 12 and total 40 this reads "12 / 40".
                Text("${info.done} / ${info.total}", fontSize = 12.sp)
                // details of the point currently being processed
                if (info.point.isNotEmpty()) {
                    // The group heading, like the lines below it, appears only while info.point is
                    // non-empty.
                    Text(info.group, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp))
                    Text(info.point, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Register ${info.register}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // In expert mode a null value still takes up an empty line.
                    if (expertMode) Text(info.value ?: "", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}

/**
 * Shows one saved backup with its name, date, device, profile and firmware, plus share and delete
 * buttons. The delete confirmation belongs to this row and calls onDelete only after the user
 * confirms.
 */
@Composable
private fun BackupRow(meta: BackupMeta, onClick: () -> Unit, onDelete: () -> Unit, onShare: () -> Unit) {
    // This flag is local to the row, so at most one confirmation per row is open, and it goes away
    // with the row once the flow drops the deleted item.
    val askDelete = remember { mutableStateOf(false) }
    // A tap anywhere on the row selects it for restore. The icon buttons take their own taps, so
    // share and delete do not also select.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(meta.name, fontWeight = FontWeight.SemiBold)
            Text(formatDate(meta.createdAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The version is shown through ProfileMatch.fw rather than as stored.
            Text(
                "${meta.deviceType}  |  ${meta.profileName}  |  fw ${ProfileMatch.fw(meta.version)}",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each non-null field becomes one labelled part, and the parts are joined by " | ".
            // For example, address 5 and altitude 9600 with the others null gives "Address/MAC 5
            // |  Baud 9600".
            if (meta.address != null || meta.altitude != null || meta.atmosphere != null || meta.sensorRange != null) {
                Text(
                    listOfNotNull(
                        meta.address?.let { "Address/MAC $it" },
                        meta.altitude?.let { "Baud $it" },
                        meta.atmosphere?.let { "Parity $it" },
                        meta.sensorRange?.let { "Stop bits $it" },
                    ).joinToString("  |  "),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        IconButton(onClick = onShare) { Icon(Icons.Default.IosShare, "Share backup file") }
        // This button only opens the confirmation below and deletes nothing by itself.
        IconButton(onClick = { askDelete.value = true }) { Icon(Icons.Default.Delete, "Delete backup") }
    }
    if (askDelete.value) {
        // Delete calls onDelete first and then closes the dialog. Cancel or a dismiss only closes
        // it.
        AlertDialog(
            onDismissRequest = { askDelete.value = false },
            title = { Text("Delete backup?") },
            text = { Text("\"${meta.name}\" will be deleted permanently.") },
            confirmButton = { TextButton(onClick = { onDelete(); askDelete.value = false }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { askDelete.value = false }) { Text("Cancel") } },
        )
    }
}

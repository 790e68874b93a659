package co.uk.pellaren.smartconfig.backup

import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.ConnectionState
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.DeviceProfile
import co.uk.pellaren.smartconfig.profile.ProfileLoader
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backup and restore of device settings, driven through the active [DeviceModel].
 */
class BackupFlow(
    private val scope: CoroutineScope,
    private val store: BackupStore,
    private val activeModel: () -> DeviceModel?,
    private val activeDevice: () -> BleDevice?,
) {
    private val _ui = MutableStateFlow<BackupUi>(BackupUi.Idle)
    val ui: StateFlow<BackupUi> = _ui.asStateFlow()

    private var job: Job? = null

    /** Profile JSON of the last backup read, waiting for the user to name and save it. */
    private var pendingProfileJson: String? = null

    // --------------------------------------------------------------------------------- backup

    /** Start a backup: read the device, then ask the user to name the backup before it is
     *  written. */
    fun startBackup() {
        val model = activeModel() ?: return
        val dev = activeDevice() ?: return
        if (!connected(dev)) return
        // Never write a 21st backup.
        if (store.list().size >= MAX_BACKUPS) {
            _ui.value =
                BackupUi.Message(
                    "Backup",
                    "The number of backups has reached the limit of 20. Delete unnecessary " +
                        "backups first (Restore Device list).",
                )
            return
        }
        job?.cancel()
        // Backup and restore share one job, so starting either cancels whatever is still running.
        job = scope.launch {
            _ui.value = BackupUi.Reading(ProgressInfo())
            val items = BackupRules.backupItems(model.profile, model.deviceType)
            val points = items.map { it.point }
            val read = model.readForBackup(items) { _ui.value = BackupUi.Reading(it) }
            if (read.aborted) {
                // We only read in this flow, so the device is still unchanged — just say so.
                finish(model, "Backup", "The device stopped answering. The backup was not saved.")
                return@launch
            }

            val unique = model.profile.Group.flatMap { it.Point }.filter { !it.isSubHeader }
            // Register 800 holds the device address as hex.
            val address = unique.firstOrNull { it.register == 800 }
                ?.presentValue?.takeIf { it.isNotBlank() }?.toLongOrNull(16)?.and(0xFFFF)?.toString()
            val meta = BackupMeta(
                name = "",
                deviceType = model.deviceType,
                version = activeDevice()?.firmware,
                profileName = model.fileName.removeSuffix(".json"),
                profileFile = model.fileName,
                deviceName = dev.name,
                address = address,
                altitude = unique.nonBlankDisplay(801),
                atmosphere = unique.nonBlankDisplay(802),
                sensorRange = unique.nonBlankDisplay(803),
                pointCount = points.count { !it.presentValue.isNullOrBlank() },
            )
            // A snapshot of the profile as read is kept until the user names the backup, saves it,
            // cancels or dismisses.
            pendingProfileJson = ProfileLoader.toJson(model.profile)
            // Builds "type_AddrN", drops whichever part is missing, and uses the device name only
            // when both are missing.
            val defaultName = listOfNotNull(
                model.deviceType.takeIf { it.isNotEmpty() },
                address?.let { "Addr$it" },
            ).joinToString("_").ifEmpty { dev.name }
            _ui.value = BackupUi.NamePrompt(defaultName = sanitize(defaultName), meta = meta)
        }
    }

    /** Keep only file-safe characters (letters, digits, spaces, underscore, hyphen, dot), trimmed
     *  and cut to 22 characters. */
    fun sanitize(name: String): String = name.filter { it.isLetterOrDigit() || it in " _-." }.trim().take(22)

    /** Write the backup from the name the user confirmed. */
    fun saveBackup(name: String) {
        // Acts only while the name prompt is showing, because the metadata to save comes from that
        // prompt.
        val prompt = _ui.value as? BackupUi.NamePrompt ?: return
        val json = pendingProfileJson ?: return
        // A name that sanitizes to nothing falls back to the suggested default.
        val finalName = sanitize(name).ifEmpty { prompt.defaultName }
        scope.launch {
            withContext(Dispatchers.IO) { store.save(prompt.meta.copy(name = finalName), json) }
            pendingProfileJson = null
            finish(activeModel(), "Backup saved", "$finalName\n${prompt.meta.pointCount} values stored.")
        }
    }

    // --------------------------------------------------------------------------------- restore

    fun openRestoreList() {
        _ui.value = BackupUi.RestoreList(store.list())
    }

    // -------------------------------------------------------------------------- export / import

    /** The file to share for a backup, or null if it could not be prepared. */
    fun exportFile(item: BackupMeta): File? =
        runCatching { store.exportFile(item) }.getOrNull()

    private fun showRestoreList(note: String?) {
        _ui.value = BackupUi.RestoreList(store.list(), note)
    }

    /** Import a shared backup file: check it is a SmartConfig profile with values, then add it
     *  to the backup list. A bad file is refused and the user is told. */
    fun importBackup(fileName: String, json: String) {
        // The limit is checked before parsing, so a full list refuses even a valid file.
        if (store.list().size >= MAX_BACKUPS) {
            showRestoreList("Limit of $MAX_BACKUPS backups reached. Delete one first.")
            return
        }
        // Malformed JSON is caught here and treated like a missing profile.
        val profile = runCatching { Gson().fromJson(json, DeviceProfile::class.java) }.getOrNull()
        if (profile == null || profile.Group.isEmpty()) {
            showRestoreList("The file is not a SmartConfig profile.")
            return
        }
        // Sub-headers and blank values are left out, so a file that only has structure is refused.
        val values = profile.Group.flatMap { it.Point }.filter { !it.isSubHeader && !it.presentValue.isNullOrBlank() }
        if (values.isEmpty()) {
            showRestoreList("The file has no values.")
            return
        }

        val profileName = profile.name ?: ""
        val deviceType = profileName.substringBefore("_v").trim()
            .let { if (it.firstOrNull() == 'X' || it.firstOrNull() == 'Q') "x" + it.drop(1) else it }
        // A file name with no usable characters is stored as "Imported".
        val storedName = fileName.removeSuffix(".json").let { sanitize(it) }.ifEmpty { "Imported" }

        val meta = BackupMeta(
            name = storedName,
            deviceType = deviceType,
            version = profileName.substringAfter("_v", "").takeWhile { it.isDigit() }.toIntOrNull(),
            profileName = profileName,
            profileFile = "$profileName.json",
            address = values.firstOrNull { it.register == 800 }
                ?.presentValue?.toLongOrNull(16)?.and(0xFFFF)?.toString(),
            altitude = values.display(801),
            atmosphere = values.display(802),
            sensorRange = values.display(803),
            pointCount = values.map { it.register }.distinct().size,
        )
        store.save(meta, json)
        showRestoreList("Imported \"${meta.name}\" (${meta.deviceType}, ${meta.pointCount} values).")
    }

    /** Display value of a register from a file's raw present values. */
    private fun List<ProfilePoint>.display(register: Int): String? =
        firstOrNull { it.register == register }?.let { it.displayValue(it.presentValue) }

    /** Display value of a register, ignoring values the device does not return. */
    private fun List<ProfilePoint>.nonBlankDisplay(register: Int): String? =
        firstOrNull { it.register == register && !it.presentValue.isNullOrBlank() }
            ?.let { it.displayValue(it.presentValue) }

    fun deleteBackup(id: String) {
        // Delete the backup file from application storage.
        store.delete(id)
        _ui.value = BackupUi.RestoreList(store.list())
    }

    fun selectRestore(item: BackupMeta) {
        val model = activeModel() ?: return
        // Device types match when characters two to five agree; the first character is ignored, so
        // the x form that import writes for an X or Q type still matches. For example, "X1234" and
        // "x1234" pass.
        if (item.deviceType.drop(1).take(4) != model.deviceType.drop(1).take(4)) {
            _ui.value = BackupUi.Message(
                "Restore",
                "Cannot restore ${item.deviceType} to ${model.deviceType}.",
            )
            return
        }
        // A profile-version mismatch only warns; the restore is still offered.
        val warning = if (item.profileName != model.fileName.removeSuffix(".json")) {
            "This backup was made with ${item.profileName}, the device uses " +
                model.fileName.removeSuffix(".json") +
                ". Values the device does not know are skipped."
        } else null
        _ui.value = BackupUi.RestoreConfirm(item, warning)
    }

    /** Toggle the user's explicit Communications opt-in on the confirm screen. */
    fun setRestoreComms(on: Boolean) {
        (_ui.value as? BackupUi.RestoreConfirm)?.let { _ui.value = it.copy(restoreComms = on) }
    }

    fun confirmRestore() {
        val confirm = _ui.value as? BackupUi.RestoreConfirm ?: return
        val item = confirm.item
        // The opt-in is read once here, so toggling it after confirming does not change a restore
        // that is already running.
        val includeComms = confirm.restoreComms
        val model = activeModel() ?: return
        // On failure, connected() has already shown the "Not connected" message.
        if (!connected(activeDevice())) return
        job?.cancel()
        job = scope.launch {
            val backupProfile = withContext(Dispatchers.IO) {
                runCatching { store.loadProfile(item.id) }.getOrNull()
            } ?: run {
                _ui.value = BackupUi.Message("Restore", "The backup file could not be read.")
                return@launch
            }
            // Communications items are appended after the normal restore items, and only on the
            // explicit opt-in.
            val values = BackupRules.restoreItems(backupProfile, model.deviceType) +
                if (includeComms) BackupRules.commsItems(backupProfile) else emptyList()
            _ui.value = BackupUi.Restoring(item.name, ProgressInfo(0, values.size))
            val result = model.restore(values) { _ui.value = BackupUi.Restoring(item.name, it) }

            if (result.aborted) {
                // Nothing was saved to permanent memory; the device keeps its current settings.
                finish(
                    model,
                    "Restore",
                    "The device stopped answering after ${result.done} of ${result.total} values. " +
                        "Nothing was saved to permanent memory.",
                )
                return@launch
            }
            // Store the values to permanent memory and restart; true if the device acknowledged.
            val acked = model.applyChanges()

            // Failed values are subtracted from the total. For example, 50 values with 3 failures
            // report 47 written.
            val written = result.total - result.failed.size
            // At most 8 failed entries are listed, and ", ..." marks any more.
            val failedNote = if (result.failed.isEmpty()) ""
                else "\nNot written (${result.failed.size}): ${result.failed.take(8).joinToString(", ")}" +
                    (if (result.failed.size > 8) ", ..." else "")
            val message = if (acked) {
                "$written of ${result.total} values written to the device.$failedNote\n" +
                    "Settings saved to permanent memory and the device is restarting. " +
                    "Press Connect when it is back."
            } else {
                "$written of ${result.total} values written to the device.$failedNote\n" +
                    "The device did not acknowledge the save; press Apply Changes to store the settings."
            }
            _ui.value = BackupUi.Message("Restore finished", message)
        }
    }

    fun cancel() {
        job?.cancel()
        pendingProfileJson = null
        finish(activeModel(), note = null, title = null)
    }

    /** Close whatever screen is open without cancelling a running operation. */
    fun dismiss() {
        // Closing the name prompt is an implicit Cancel on the save; free the staged profile.
        if (_ui.value is BackupUi.NamePrompt) pendingProfileJson = null
        finish(activeModel(), note = null, title = null)
    }

    /** Show a message (or go idle when there is none) and refresh the active model. */
    private fun finish(model: DeviceModel?, title: String?, note: String?) {
        // A message is shown only when both title and note are given; otherwise the screen goes
        // idle.
        _ui.value = if (title != null && note != null) BackupUi.Message(title, note) else BackupUi.Idle
        model?.refresh()
    }

    private fun connected(dev: BleDevice?): Boolean {
        // A device that is still reading counts as not connected. On failure this also replaces
        // the current screen with a message.
        val ok = dev != null && dev.state == ConnectionState.READY && !dev.reading
        if (!ok) _ui.value = BackupUi.Message("Not connected", "The Bluetooth link to the device is down. Press Connect first.")
        return ok
    }

    private companion object {
        const val MAX_BACKUPS = 20
    }
}

/*
 * Models each state of a backup and restore screen as one sealed type, so a `when` over BackupUi
 * must handle every case; Reading and Restoring carry a ProgressInfo snapshot.
 */
package co.uk.pellaren.smartconfig.backup

sealed interface BackupUi {
    data object Idle : BackupUi
    data class Reading(val info: ProgressInfo) : BackupUi
    data class NamePrompt(val defaultName: String, val meta: BackupMeta) : BackupUi
    data class RestoreList(val items: List<BackupMeta>, val note: String? = null) : BackupUi
    data class RestoreConfirm(
        val item: BackupMeta,
        val warning: String?,
        val restoreComms: Boolean = false,
    ) : BackupUi
    data class Restoring(val name: String, val info: ProgressInfo) : BackupUi
    data class Message(val title: String, val text: String) : BackupUi
}

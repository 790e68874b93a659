package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import co.uk.pellaren.smartconfig.backup.BackupFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked file's display name and text on the IO dispatcher,
 * then hands both to the backup flow.
 */
internal class ImportBackupAction(
    private val flow: BackupFlow,
    private val context: Context,
    private val uri: Uri,
) {
    /** Extracts file name and content from the selected backup file and imports it. */
    suspend operator fun invoke() {
        val (name, content) = withContext(Dispatchers.IO) {
            // Falls back to "Imported" when the query returns no cursor or no first row.
            val displayName = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: "Imported"
            // Read failures become null, so an unreadable file imports as empty text instead of
            // throwing.
            val text = runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            displayName to (text ?: "")
        }
        // Runs after withContext returns, back on the caller's dispatcher.
        flow.importBackup(name, content)
    }
}

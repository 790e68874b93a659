package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.backup.BackupFlow

internal class SaveBackupClick(
    private val flow: BackupFlow,
    private val nameState: MutableState<String>,
) : () -> Unit {
    /** Saves a backup under the currently entered name. */
    override fun invoke() {
        // The name is read when the click happens, so the latest entered text is saved.
        flow.saveBackup(nameState.value)
    }
}

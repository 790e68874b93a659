package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.backup.BackupFlow

/** Stores the sanitized input as the backup name. */
internal class SanitizeName(
    private val flow: BackupFlow,
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    /** Stores the sanitized input as the backup name. */
    override fun invoke(value: String) {
        // Each input passes through flow.sanitize before it is stored, so the field shows the
        // sanitized text.
        nameState.value = flow.sanitize(value)
    }
}

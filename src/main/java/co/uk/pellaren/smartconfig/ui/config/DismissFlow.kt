package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.backup.BackupFlow

/** Dismisses the backup flow. */
internal class DismissFlow(
    private val flow: BackupFlow,
) : () -> Unit {
    /** Dismisses the backup flow. */
    override fun invoke() = flow.dismiss()
}

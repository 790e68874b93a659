package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteClick(
    private val onDelete: () -> Unit,
    private val confirmDeleteState: MutableState<Boolean>,
) : () -> Unit {
    /** Dismisses the sub-dialog first, then runs the deletion the user confirmed. */
    override fun invoke() {
        // Cleared before deleting, so the sub-dialog closes even if onDelete throws.
        confirmDeleteState.value = false
        onDelete()
    }
}

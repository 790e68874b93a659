package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class CancelDeleteClick(
    private val confirmDeleteState: MutableState<Boolean>,
) : () -> Unit {
    /** Closes the delete sub-dialog without deleting anything. */
    override fun invoke() {
        // Same reset as confirming, but no deletion runs.
        confirmDeleteState.value = false
    }
}

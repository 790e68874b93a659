package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class CloseAndEditAction(
    private val close: () -> Unit,
    private val selectedDelegate: MutableState<Set<String>>,
    private val draftDelegate: MutableState<Set<String>>,
    private val editingDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Runs close first, then starts editing from the current selection, draft and editing state.
     */
    override fun invoke() { close(); startEditing(selectedDelegate, draftDelegate, editingDelegate) }
}

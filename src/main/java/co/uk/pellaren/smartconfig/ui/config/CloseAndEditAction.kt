/*
 * Click handler that runs the close callback first, then starts editing from the shared selection,
 * draft and editing state.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class CloseAndEditAction(
    private val close: () -> Unit,
    private val selectedState: MutableState<Set<String>>,
    private val draftState: MutableState<Set<String>>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { close(); startEditing(selectedState, draftState, editingState) }
}

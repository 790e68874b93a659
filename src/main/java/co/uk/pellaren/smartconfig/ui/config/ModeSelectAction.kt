/*
 * Handles choosing a mode by index: index 1 turns custom mode on and any other index turns it off;
 * entering custom mode with nothing selected starts editing at once.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class ModeSelectAction(
    private val modeIndex: Int,
    private val customModeState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<String>>,
    private val draftState: MutableState<Set<String>>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        customModeState.value = modeIndex == 1
        if (customModeState.value && selectedState.value.isEmpty()) {
            startEditing(selectedState, draftState, editingState)
        }
    }
}

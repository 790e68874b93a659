package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal class ModeSelectAction(
    private val modeIndex: Int,
    private val customModeDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val draftDelegate: MutableState<Set<String>>,
    private val editingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only index 1 means custom mode. Entering it with nothing selected opens the editor
        // straight away.
        customModeDelegate.value = modeIndex == 1
        if (customModeDelegate.value && selectedDelegate.value.isEmpty()) {
            startEditing(selectedDelegate, draftDelegate, editingDelegate)
        }
    }
}

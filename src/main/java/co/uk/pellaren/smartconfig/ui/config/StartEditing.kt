package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/**
 * Opens the point picker: the draft starts from the saved selection and editing turns on.
 */
internal fun startEditing(
    selectedState: MutableState<Set<String>>,
    draftState: MutableState<Set<String>>,
    editingState: MutableState<Boolean>,
) {
    draftState.value = selectedState.value
    editingState.value = true
}

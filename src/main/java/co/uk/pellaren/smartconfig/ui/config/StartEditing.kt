package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/**
 * Opens the point picker: the draft starts from the saved selection and editing turns on.
 */
internal fun startEditing(
    selectedDelegate: MutableState<Set<String>>,
    draftDelegate: MutableState<Set<String>>,
    editingDelegate: MutableState<Boolean>,
) {
    draftDelegate.value = selectedDelegate.value
    editingDelegate.value = true
}

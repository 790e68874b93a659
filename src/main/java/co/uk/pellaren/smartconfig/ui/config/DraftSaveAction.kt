/*
 * Commits the edit draft: it becomes the selection, is saved under the store key, and editing
 * ends; an empty draft also switches custom mode off.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.profile.CustomViewStore

internal class DraftSaveAction(
    private val context: Context,
    private val storeKey: String,
    private val draftState: MutableState<Set<String>>,
    private val selectedState: MutableState<Set<String>>,
    private val editingState: MutableState<Boolean>,
    private val customModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = draftState.value
        CustomViewStore.save(context, storeKey, draftState.value)
        editingState.value = false
        // Checked after saving, so an empty set is still selected and stored before custom mode
        // turns off.
        if (draftState.value.isEmpty()) customModeState.value = false
    }
}

package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.profile.CustomViewStore

internal class DraftSaveAction(
    private val context: Context,
    private val storeKey: String,
    private val draftDelegate: MutableState<Set<String>>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val editingDelegate: MutableState<Boolean>,
    private val customModeDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Commits the draft as the selection, saves it under storeKey and ends editing. An empty draft
     * also turns custom mode off.
     */
    override fun invoke() {
        selectedDelegate.value = draftDelegate.value
        CustomViewStore.save(context, storeKey, draftDelegate.value)
        editingDelegate.value = false
        if (draftDelegate.value.isEmpty()) customModeDelegate.value = false
    }
}

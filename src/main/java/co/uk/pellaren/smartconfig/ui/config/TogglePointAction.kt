/*
 * Click handler that flips one point's membership in the draft set, using the checked flag
 * captured when the row was composed.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.profile.CustomViewStore
import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class TogglePointAction(
    private val point: ProfilePoint,
    private val checked: Boolean,
    private val context: Context,
    private val draftState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val id = point.id ?: ""
        if (checked) draftState.value -= id
        else if (draftState.value.size < CustomViewStore.MAX_POINTS) draftState.value += id
        else Toast.makeText(context, "Maximum 15 points", Toast.LENGTH_SHORT).show()
    }
}

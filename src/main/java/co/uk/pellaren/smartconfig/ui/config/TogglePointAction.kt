package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class TogglePointAction(
    private val point: ProfilePoint,
    private val checked: Boolean,
    private val context: Context,
    private val draftDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A null id is treated as an empty string. Adding stops at 15 points, while removal always
        // works.
        val id = point.id ?: ""
        if (checked) draftDelegate.value -= id
        else if (draftDelegate.value.size < 15) draftDelegate.value += id
        else Toast.makeText(context, "Maximum 15 points", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Builds a click handler that marks the send state as Sending. It then writes the selected index
 * to the device point in a coroutine and stores the interpreted result.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.ProfilePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SetEnumScreenSend(
    scope: CoroutineScope,
    selected: MutableState<Int>,
    state: MutableState<SendState>,
    point: ProfilePoint,
    options: List<String>,
    model: DeviceModel,
): () -> Unit {
    return {
        // The index is read before launching, so changing the selection while the write runs does
        // not change what is sent.
        val sel = selected.value
        state.value = SendState.Sending
        scope.launch {
            val s = options[sel]
            val result = model.write(point, sel.toLong())
            state.value = interpret(point, s, result)
        }
    }
}

/*
 * Sends the entered value to the device. The text is parsed, clamped to min..max and written back
 * into the field through fmt. The state then stays Sending until a coroutine stores the
 * interpreted write result.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.ProfilePoint

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SetValueScreenSendClick(min: Double, max: Double, scope: CoroutineScope, text: MutableState<String>, decimals: Int, state: MutableState<SendState>, point: ProfilePoint, model: DeviceModel) {
                    // Commas count as decimal points, and text that cannot be parsed returns with
                    // no state change.
                    val v = text.value.replace(',', '.').toDoubleOrNull() ?: return
                    val clamped = v.coerceIn(min, max)
                    text.value = fmt(decimals, clamped)
                    state.value = SendState.Sending
                    scope.launch {
                        val out = fmt(decimals, clamped)
                        // Writes clamped times scaling, rounded to a whole number, so 2.5 at
                        // scaling 10 sends 25.
                        state.value = interpret(point, out, model.write(point, (clamped * point.scaling).roundToLong()))
                    }
}

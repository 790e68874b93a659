/*
 * Copies each edit into the field text and resets the send state to Idle.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal fun SetValueScreenTextChanged(text: MutableState<String>, state: MutableState<SendState>, it: String) {
    text.value = it
    state.value = SendState.Idle
}

package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

// Snaps the slider position to the nearest step and keeps it within range
internal fun SetValueScreenSliderChange(min: Double, step: Double, max: Double, decimals: Int, text: MutableState<String>, state: MutableState<SendState>, it: Float) {
    // For example, min 0, step 0.5 and position 1.3 give round(2.6) = 3, so 1.5.
    text.value = fmt(decimals, (min + Math.round(((it - min) / step)) * step).coerceIn(min, max))
    state.value = SendState.Idle
}

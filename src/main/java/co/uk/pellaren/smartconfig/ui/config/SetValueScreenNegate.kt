package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

// Negates a parsable value, otherwise toggles a leading minus sign on the raw text
internal fun SetValueScreenNegate(text: MutableState<String>, decimals: Int, state: MutableState<SendState>) {
                        // A comma is accepted as the decimal point, so "1,5" reads as 1.5.
                        val n = text.value.replace(',', '.').toDoubleOrNull()
                        // A lone "-" toggles back to empty; other unparsable text gains a leading
                        // minus.
                        if (n != null) text.value = fmt(decimals, -n) else text.value = if (text.value == "-") "" else "-${text.value}"
                        state.value = SendState.Idle
}

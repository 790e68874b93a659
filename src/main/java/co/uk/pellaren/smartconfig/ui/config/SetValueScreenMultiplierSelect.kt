/*
 * Stores the chosen multiplier m into the shared multiplier state.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

internal fun SetValueScreenMultiplierSelect(m: Int, multiplier: MutableState<Int>) {
    multiplier.value = m
}

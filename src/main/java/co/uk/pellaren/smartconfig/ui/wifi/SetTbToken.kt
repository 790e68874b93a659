/*
 * Text-field change handler that replaces the shared token state with each edit.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetTbToken(private val tbTokenState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { tbTokenState.value = value }
}

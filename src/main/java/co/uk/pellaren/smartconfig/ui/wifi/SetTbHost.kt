/*
 * Text-field change handler that replaces the shared tb host state with each edit.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetTbHost(private val tbHostState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { tbHostState.value = value }
}

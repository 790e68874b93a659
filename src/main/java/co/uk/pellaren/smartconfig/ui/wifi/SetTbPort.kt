/*
 * Stores the port text as typed; nothing here checks that it is numeric.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetTbPort(private val tbPortState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { tbPortState.value = value }
}

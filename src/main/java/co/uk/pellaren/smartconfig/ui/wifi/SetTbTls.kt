/*
 * Handles the tb TLS switch: stores the new flag first, then passes the current port text and that
 * flag to flipPort and stores its result as the port.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetTbTls(
    private val tbTlsState: MutableState<Boolean>,
    private val tbPortState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        tbTlsState.value = value
        tbPortState.value = flipPort(tbPortState.value, value)
    }
}

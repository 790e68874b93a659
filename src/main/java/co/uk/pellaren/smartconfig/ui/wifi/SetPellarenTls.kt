/*
 * Switch handler that copies the new TLS flag straight into shared state.
 */
package co.uk.pellaren.smartconfig.ui.wifi

import androidx.compose.runtime.MutableState

internal class SetPellarenTls(private val pellarenTlsState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { pellarenTlsState.value = value }
}

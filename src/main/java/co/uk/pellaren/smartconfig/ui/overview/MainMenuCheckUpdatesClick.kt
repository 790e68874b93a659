/*
 * Click handler that sets the shared open flag to false before running the update-check callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuCheckUpdatesClick(
    private val onCheckUpdates: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { open.value = false; onCheckUpdates() }
}

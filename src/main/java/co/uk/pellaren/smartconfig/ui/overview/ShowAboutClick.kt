/*
 * Callback that sets the shared showAbout flag to true and does nothing else.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class ShowAboutClick(
    private val showAbout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAbout.value = true }
}

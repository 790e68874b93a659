/*
 * Click handler that sets the shared open flag to false first, then calls the About callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuAboutClick(
    private val onAbout: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { open.value = false; onAbout() }
}

/*
 * Clears the shared showAbout flag, reversing the top bar's onAbout, which sets it to true.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

internal class HideAboutAction(
    private val showAbout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAbout.value = false
    }
}

/*
 * Click handler that sets the shared open flag to false, then runs the manual callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuManualClick(
    private val onManual: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { open.value = false; onManual() } }

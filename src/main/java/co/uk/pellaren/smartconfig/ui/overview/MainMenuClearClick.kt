/*
 * Click handler that sets the shared open flag to false, then runs the clear callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuClearClick(
    private val onClear: () -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { open.value = false; onClear() } }

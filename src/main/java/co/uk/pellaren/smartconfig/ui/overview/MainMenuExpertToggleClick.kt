/*
 * Click handler that sets the open flag to false, then requests the opposite of the expertMode
 * value captured at construction.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.runtime.MutableState

private class MainMenuExpertToggleClick(
    private val onExpert: (Boolean) -> Unit,
    private val expertMode: Boolean,
    private val open: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { open.value = false; onExpert(!expertMode) } }

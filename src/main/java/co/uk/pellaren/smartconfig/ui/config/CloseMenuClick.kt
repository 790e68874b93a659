package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/** Overflow-menu dismiss: close the device menu. */
internal class CloseMenuClick(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // This is the same flag each menu item clears before acting.
        menuState.value = false
    }
}

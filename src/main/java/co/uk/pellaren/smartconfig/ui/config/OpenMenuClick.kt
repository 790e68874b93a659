package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.MutableState

/** Overflow-menu icon: open the device menu. */
internal class OpenMenuClick(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Setting true while the menu is already open changes nothing.
        menuState.value = true
    }
}

/*
 * Composable icon slot that shows a check mark only when the expertMode value captured at
 * construction is true.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class MainMenuExpertIcon(private val expertMode: Boolean) : @Composable () -> Unit {
    /**
     * When expert mode is off it emits nothing, so the slot stays empty.
     */
    @Composable
    override fun invoke() { if (expertMode) Icon(Icons.Filled.Check, contentDescription = "On") }
}

/*
 * Builds the overflow menu's entries and writes the shared menuState that controls whether the
 * menu is shown. Each built-in entry first sets menuState to false. Backup, restore, disconnect
 * and expert mode then call DeviceActions straight away. Reset instead stores Confirm.RESET in
 * confirmState.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The overflow menu items (extras + backup/restore/reset/disconnect/expert). */
internal class ConfigDropdownMenuContent(
    private val extraMenu: @Composable (dismiss: () -> Unit) -> Unit,
    private val menuState: MutableState<Boolean>,
    private val actions: DeviceActions,
    private val confirmState: MutableState<Confirm?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Caller-supplied entries come first and receive a dismiss callback, so they can close the
        // menu the same way the built-in items do.
        extraMenu { menuState.value = false }
        DropdownMenuItem(
            text = { Text("Save backup") },
            onClick = {
                menuState.value = false; actions.backup()
            },
        )
        DropdownMenuItem(
            text = { Text("Restore from backup") },
            onClick = {
                menuState.value = false; actions.restore()
            },
        )
        HorizontalDivider()
        // Nothing is reset here: ConfirmActionClick later turns Confirm.RESET into
        // actions.reset(), because it only treats APPLY differently.
        DropdownMenuItem(
            text = { Text("Reset all settings") },
            onClick = {
                menuState.value = false
                confirmState.value = Confirm.RESET
            },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Disconnect") },
            onClick = {
                menuState.value = false; actions.disconnect()
            },
        )
        // The check mark shows only while actions.expertMode is true, and clicking passes its
        // opposite to setExpertMode.
        DropdownMenuItem(
            text = { Text("Expert mode") },
            trailingIcon = {
                if (actions.expertMode) Icon(
                    Icons.Filled.Check,
                    contentDescription = "On",
                )
            },
            onClick = {
                menuState.value = false; actions.setExpertMode(
                !actions.expertMode
            )
            },
        )
    }
}

/*
 * Builds the top-bar actions for the config scaffold. The caller's own actions come first, then a
 * refresh button if one is given, then an overflow button that opens a dropdown. Whether the
 * dropdown is open lives in the shared menu state: the overflow button sets it true and dismissing
 * sets it false. The dropdown's items come from ConfigDropdownMenuContent, which gets the same
 * menu, actions and confirm state.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

private class ConfigScaffoldActionsLambda(
    private val topActions: @Composable () -> Unit,
    private val dirty: Int,
    private val onRefresh: (() -> Unit)?,
    private val menu: MutableState<Boolean>,
    private val extraMenu: @Composable (() -> Unit) -> Unit,
    private val actions: DeviceActions,
    private val confirm: MutableState<Confirm?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        topActions()
        // The refresh button is left out entirely when onRefresh is null.
        onRefresh?.let { refresh ->
            IconButton(onClick = refresh) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        }
        // Wrapping both in a Box makes the DropdownMenu open from the overflow button's corner.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "More")
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                ConfigDropdownMenuContent(extraMenu, menu, actions, confirm).invoke(this)
            }
        }
    }
}

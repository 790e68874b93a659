/*
 * Draws one sub-menu entry as a folder row with a divider beneath it, and routes taps to onSubMenu
 * with that entry's name.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SubMenuContent(
    private val items: List<String>,
    private val onSubMenu: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        // remember, keyed on the callback and the name, reuses one SubMenuClick until either
        // changes, which gives FolderRow a stable onClick.
        FolderRow(text = sub, onClick = remember(onSubMenu, sub) { SubMenuClick(onSubMenu, sub) })
        HorizontalDivider()
    }
}

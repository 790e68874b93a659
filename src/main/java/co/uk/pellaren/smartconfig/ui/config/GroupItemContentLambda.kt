/*
 * Draws one row of the lazy group list: a folder row with the group's name and a divider below it.
 * Clicking the row passes that group to onGroup.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal class GroupItemContentLambda(
    private val items: List<ProfileGroup>,
    private val onGroup: (ProfileGroup) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be below items.size, or this throws.
        val item = items[index]
        // A group with a null name is shown as "Unnamed Group".
        FolderRow(item.name ?: "Unnamed Group", GroupClickLambda(onGroup, item))
        HorizontalDivider()
    }
}

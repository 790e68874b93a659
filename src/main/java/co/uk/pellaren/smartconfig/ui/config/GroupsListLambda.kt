/*
 * Fills the lazy groups list with one item per entry in the device profile's Group list. Each item
 * is keyed by the group's id, or by its index when it has none. All items share one content type,
 * and each row is drawn by GroupItemContentLambda.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyListScope
import co.uk.pellaren.smartconfig.device.DeviceModel
import co.uk.pellaren.smartconfig.profile.ProfileGroup

private class GroupsListLambda(
    private val model: DeviceModel,
    private val onGroup: (ProfileGroup) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read once, so the count, the keys and the row content all index the same list.
        val group = model.profile.Group
        scope.items(
            group.size,
            key = GroupItemsKeyLambda(GroupKeyLambda, group),
            contentType = GroupItemsTypeLambda(GroupItemsNullType, group),
        ) { i -> GroupItemContentLambda(group, onGroup).invoke(this, i) }
    }
}

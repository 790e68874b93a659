/*
 * Turns a key function of (index, group) into the index-only key lambda that LazyListScope.items
 * needs, reading the group from items.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal class GroupItemsKeyLambda(
    private val key: (Int, ProfileGroup) -> Any,
    private val items: List<ProfileGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

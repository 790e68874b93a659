/*
 * Turns an item-based content-type function into the index-based form that lazy items needs,
 * looking each group up in items.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal class GroupItemsTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<ProfileGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

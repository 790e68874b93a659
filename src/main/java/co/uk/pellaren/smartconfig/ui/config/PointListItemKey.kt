/*
 * Turns a per-point key function into an index-based key lookup over a fixed list.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class PointListItemKey(private val key: (ProfilePoint) -> Any, private val items: List<ProfilePoint>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

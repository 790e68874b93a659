/*
 * Adapts a per-point content-type function to the index-based form that lazy items expects, by
 * indexing into the list it was given.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class PointListContentType(
    private val contentType: (ProfilePoint) -> Any?,
    private val items: List<ProfilePoint>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}

/*
 * Adapts a per-file content type function into the index-based form a lazy list expects, looking
 * each index up in items.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.profile.ProfileMatcher

internal class FileItemContentType(
    private val contentType: (ProfileMatcher.FileInfo) -> String?,
    private val items: List<ProfileMatcher.FileInfo>,
) : (Int) -> String? {
    override fun invoke(i: Int) = contentType(items[i])
}

/*
 * Turns a per-file key function into an index-based key lookup over items, for use by lazy lists.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.profile.ProfileMatcher

internal class FileItemKey(
    private val key: (ProfileMatcher.FileInfo) -> String,
    private val items: List<ProfileMatcher.FileInfo>,
) : (Int) -> String {
    override fun invoke(i: Int) = key(items[i])
}

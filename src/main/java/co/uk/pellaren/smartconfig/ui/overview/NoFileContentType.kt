/*
 * Content type function giving null for every file, so all rows share one type.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.profile.ProfileMatcher

internal object NoFileContentType : (ProfileMatcher.FileInfo) -> String? {
    override fun invoke(it: ProfileMatcher.FileInfo) = null
}

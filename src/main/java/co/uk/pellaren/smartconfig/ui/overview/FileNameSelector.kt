package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.profile.ProfileMatcher

/** Key for the files panel: the file name. */
internal object FileNameSelector : (ProfileMatcher.FileInfo) -> String {
    /**
     * Names must be unique within one list, or the lazy list rejects the duplicate key.
     */
    override fun invoke(it: ProfileMatcher.FileInfo) = it.name
}

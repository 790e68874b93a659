/*
 * Fills a lazy list with one row per file, each drawn by FileListItem with the shared date format.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.lazy.LazyListScope
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import java.text.SimpleDateFormat

internal class FileListBuilder(
    private val files: List<ProfileMatcher.FileInfo>,
    private val fmt: SimpleDateFormat,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        // Keys come from file names, so names in files must be unique or the lazy list sees
        // duplicate keys.
        list.items(
            files.size,
            key = FileItemKey(FileNameSelector, files),
            contentType = FileItemContentType(NoFileContentType, files),
        ) { i -> FileListItem(files, fmt).invoke(this, i) }
    }
}

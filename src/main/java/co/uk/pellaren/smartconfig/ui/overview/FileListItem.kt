/*
 * Renders one line of the files panel: the file name followed by either its download time in green
 * or a bundled tag.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import co.uk.pellaren.smartconfig.profile.ProfileMatcher
import co.uk.pellaren.smartconfig.ui.theme.connectedGreen
import java.text.SimpleDateFormat
import java.util.Date

internal class FileListItem(
    private val items: List<ProfileMatcher.FileInfo>,
    private val fmt: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        // A downloaded file with a null modified time is formatted as Date(0), the epoch instant,
        // rather than skipped.
        val detail = if (f.downloaded)
            "   downloaded ${fmt.format(Date(f.modified ?: 0L))}"
        else "   bundled"
        Text(
            text = f.name.removeSuffix(".json") + detail,
            color = if (f.downloaded) connectedGreen else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
        )
    }
}

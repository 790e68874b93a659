/*
 * Draws one row of the lazy point list by index. Sub-header points become a section header. Other
 * points become a full-width rounded row whose tint and checkbox show whether the point's id is in
 * the draft set. A click passes a TogglePointAction the point, its checked state and the draft, so
 * the change lands in draftState and the row recomposes.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.uk.pellaren.smartconfig.profile.ProfilePoint

class PointListItemContent(
    private val items: List<ProfilePoint>,
    private val draftState: MutableState<Set<String>>,
    private val context: Context,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        if (point.isSubHeader) {
            SectionHeader(point.getHeaderName())
        } else {
            // Reading draftState.value here ties this item to draft changes, so a toggle
            // recomposes it with the new checked value.
            val checked = draftState.value.contains(point.id)
            val rowColor = if (checked) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
            // The outer padding sits outside the clip and background, leaving a gap between rows;
            // the inner padding after clickable spaces content inside the tinted, clickable area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 1.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(rowColor)
                    .clickable(onClick = TogglePointAction(point, checked, context, draftState))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the name take the leftover width, pushing the checkbox to the far
                // end.
                Text(point.name, Modifier.weight(1f))
                // With onCheckedChange null the checkbox only shows state; the row's click does
                // the toggling.
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color(0xFF8E8E93),
                        uncheckedColor = Color(0xFFC7C7CC),
                        checkmarkColor = Color.White,
                    ),
                )
            }
        }
    }
}

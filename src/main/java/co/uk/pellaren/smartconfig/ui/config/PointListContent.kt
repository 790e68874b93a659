/*
 * Draws one row of the point list. A sub-header point becomes a bare section header. Any other
 * point becomes a PointRow followed by a divider, and its value text, bold flag and tap action are
 * looked up by the point's register number in the shared state.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class PointListContent(
    private val items: List<ProfilePoint>,
    private val bold: SnapshotStateMap<Int, Long>,
    private val unknownState: State<Set<Int>>,
    private val valuesState: State<Map<Int, String>>,
    private val onSetPoint: (ProfilePoint) -> Unit,
) {
    /**
     * Reading the State values and the snapshot map during composition makes the row recompose
     * whenever any of them changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        // Header rows get no divider and no click action.
        if (point.isSubHeader) {
            SectionHeader(text = point.getHeaderName())
        } else {
            // Only the presence of the register matters here; the Long stored for it is not read.
            val isRecent = bold.containsKey(point.register)
            // A null onClick leaves points that are not settable without a tap action.
            val onSet = if (point.isSettable) PointSetAction(onSetPoint, point) else null
            // An unknown register shows n/a even when a value is also stored for it. For example,
            // if register 12 is in both the unknown set and the values map, the row shows n/a.
            val displayValue = if (unknownState.value.contains(point.register)) {
                "n/a"
            } else {
                // This is null when no value is stored for the register, and displayValue receives
                // that null.
                val rawValue = valuesState.value[point.register]
                point.displayValue(rawValue)
            }
            PointRow(
                point = point,
                valueText = displayValue,
                isBold = isRecent,
                onClick = onSet,
            )
            HorizontalDivider()
        }
    }
}

/*
 * Supplies the rows of a lazy list of profile points. For each row index, PointListContent is
 * given the same bold map, unknown-register state, value state and onSetPoint callback. Rows are
 * identified by position, and all of them share a null content type.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import co.uk.pellaren.smartconfig.profile.ProfilePoint

/**
 * This implements (LazyListScope) -> Unit, so an instance can be passed wherever LazyColumn
 * expects its content lambda.
 */
internal class PointListBuilder(
    private val shown: List<ProfilePoint>,
    private val bold: SnapshotStateMap<Int, Long>,
    private val unknownState: State<Set<Int>>,
    private val valuesState: State<Map<Int, String>>,
    private val onSetPoint: (ProfilePoint) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * With key null, Compose identifies each row by its index, so any row state stays with the
     * position rather than with the point.
     */
    override fun invoke(lazyColumn: LazyListScope) = lazyColumn.items(
        count = shown.size,
        key = null,
        contentType = PointListContentType(PointListNullType, shown),
    ) { i -> PointListContent(shown, bold, unknownState, valuesState, onSetPoint).invoke(this, i) }
}

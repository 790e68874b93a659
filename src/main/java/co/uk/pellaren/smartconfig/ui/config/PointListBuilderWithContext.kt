/*
 * Builds lazy-list rows for a list of points and hands each index to PointListItemContent, along
 * with the draft state and Context. Rows are keyed by position and share a null content type.
 */
package co.uk.pellaren.smartconfig.ui.config

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import co.uk.pellaren.smartconfig.profile.ProfilePoint

/**
 * A lazy items{} block listing [points], handing each row the shared [draftState] and [context].
 */
internal class PointListBuilderWithContext(
    private val points: List<ProfilePoint>,
    private val draftState: MutableState<Set<String>>,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * Every row receives the same draftState instance, so all rows work on one shared set of
     * strings.
     */
    override fun invoke(lazyColumn: LazyListScope) = lazyColumn.items(
        count = points.size,
        key = null,
        contentType = PointListContentType(PointListNullType, points),
    ) { i -> PointListItemContent(points, draftState, context).invoke(this, i) }
}

/*
 * Records, per register number emitted by a flow, the nanosecond time of its latest emission in a
 * shared snapshot map, then launches a reset job for that entry.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class BoldCollector(
    private val bold: SnapshotStateMap<Int, Long>,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    override suspend fun emit(register: Int) {
        val ts = System.nanoTime()
        bold[register] = ts
        // Launched rather than called, so emit returns without suspending on the reset; the job
        // gets the same timestamp stored above.
        scope.launch { pointListBoldReset(bold, register, ts) }
    }
}

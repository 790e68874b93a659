/*
 * Removes a register's bold mark after 500 ms, unless a newer stamp replaced it meanwhile. For
 * example, if stamp 5 is followed by stamp 6, the call with 5 leaves the mark alone.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay

internal suspend fun pointListBoldReset(
    bold: SnapshotStateMap<Int, Long>,
    reg: Int,
    stamp: Long,
) {
    delay(500)
    if (bold[reg] == stamp) bold.remove(reg)
}

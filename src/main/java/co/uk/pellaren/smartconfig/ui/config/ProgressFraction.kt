package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.backup.ProgressInfo

/**
 * Example: done 3, total 4 gives 0.75; total 0 gives 0, avoiding division by zero.
 */
internal class ProgressFraction(
    private val info: ProgressInfo,
) : () -> Float {
    /** Returns progress as a 0–1 fraction, or 0 when the total is not positive. */
    override fun invoke(): Float = if (info.total > 0) info.done / info.total.toFloat() else 0f
}

/*
 * A zero-argument click handler that passes its captured point to onSetPoint when invoked.
 */
package co.uk.pellaren.smartconfig.ui.config

import co.uk.pellaren.smartconfig.profile.ProfilePoint

internal class PointSetAction(private val onSetPoint: (ProfilePoint) -> Unit, private val point: ProfilePoint) : () -> Unit {
    override fun invoke(): Unit = onSetPoint(point)
}

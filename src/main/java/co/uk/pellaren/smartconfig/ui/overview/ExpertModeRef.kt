/*
 * Wraps the view model's expert-mode setter as a callback taking the new Boolean.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class ExpertModeRef(private val receiver: BleViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { receiver.setExpertMode(on) }
}

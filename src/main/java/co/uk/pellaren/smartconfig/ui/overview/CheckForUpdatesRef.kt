/*
 * Wraps the view model's update check as a plain no-argument callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class CheckForUpdatesRef(private val receiver: BleViewModel) : () -> Unit {
    override fun invoke() { receiver.checkForUpdates() }
}

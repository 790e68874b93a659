/*
 * Wraps the view model's device-list clearing as a plain no-argument callback.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class ClearDeviceListRef(private val receiver: BleViewModel) : () -> Unit {
    override fun invoke() { receiver.clearDeviceList() }
}

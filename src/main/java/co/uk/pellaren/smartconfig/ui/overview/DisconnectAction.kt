/*
 * Wraps a disconnect request for one device as a no-argument callback that forwards to
 * vm.disconnect.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class DisconnectAction(
    private val vm: BleViewModel,
    private val device: BleDevice,
) : () -> Unit {
    override fun invoke() = vm.disconnect(device)
}

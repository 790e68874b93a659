/*
 * Wraps a connect request for one device as a no-argument callback that forwards to vm.connect.
 */
package co.uk.pellaren.smartconfig.ui.overview

import co.uk.pellaren.smartconfig.ble.BleDevice
import co.uk.pellaren.smartconfig.ble.BleViewModel

internal class ConnectAction(
    private val vm: BleViewModel,
    private val device: BleDevice,
) : () -> Unit {
    override fun invoke() = vm.connect(device)
}
